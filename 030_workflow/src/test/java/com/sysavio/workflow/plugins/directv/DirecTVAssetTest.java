/*
 * Exercises the DirecTV template selector on messages and three handlers on execution contexts.
 * Each context sits on the root token of a new one-state process built by context(), so nothing is
 * persisted and tests share no variables. The handlers pass data through context variables.
 * GetEncoderProfileFromMetadataAction must run before ProfileSelectorAction, which reads the
 * format variable, as the second half of the profile test shows by setting format directly.
 */
package com.sysavio.workflow.plugins.directv;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.plugins.directv.executionhandlers.GetEncoderProfileFromMetadataAction;
import com.sysavio.workflow.plugins.directv.executionhandlers.MovieVariablesAction;
import com.sysavio.workflow.plugins.directv.executionhandlers.ProfileSelectorAction;
import com.sysavio.workflow.plugins.directv.templateselectors.AssetTypeSelector;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

/**
 * An incoming asset message selects the template of its asset type, adult flag and HD flag; the
 * movie work order then gets its deliverable paths from the configured folders, and its encoder
 * profile from the format in the package metadata.
 */
public class DirecTVAssetTest {

    @Test
    public void assetMessageSelectsTheTemplateOfItsType() throws Exception {
        WorkflowMessage asset = new WorkflowMessage(new MessageUIDImpl("010150"), new MessageKeyImpl(1L));
        asset.putValue("assetType", "movie");
        asset.putValue("HDContent", "Y");
        asset.putValue("isAdultContent", "true");
        asset.putValue("providerId", "hbo.com");

        // A movie with HDContent Y and the adult flag true gives one output, the adult HD movie
        // template, with providerId copied into its template variables.
        List<SelectorOutput> selected = new AssetTypeSelector().selectTemplates(asset);

        assertEquals(1, selected.size());
        assertEquals("Adult Movie HD Template", selected.get(0).getSelectionKey());
        assertEquals("hbo.com", selected.get(0).getTemplateVariables().get("providerId"));

        // The same message is reused: HDContent is still Y, yet the preview key carries no HD
        // part.
        asset.putValue("assetType", "preview");
        asset.putValue("isAdultContent", "false");
        assertEquals("Non-Adult Trailer Template", new AssetTypeSelector().selectTemplates(asset).get(0).getSelectionKey());
    }

    @Test(expected = TemplateSelectionException.class)
    public void assetMessageWithoutAdultFlagIsRefused() throws Exception {
        WorkflowMessage asset = new WorkflowMessage(new MessageUIDImpl("010150"), new MessageKeyImpl(2L));
        asset.putValue("assetType", "movie");
        // isAdultContent is missing, so the selector throws instead of picking a template.
        new AssetTypeSelector().selectTemplates(asset);
    }

    @Test
    public void movieDeliverablePathsAreComputed() throws Exception {
        ExecutionContext context = context();
        context.setVariable("InputPath", "/media/in/MOV001.mpg");
        // The target flags are Boolean objects; only MPEG4 is on, so the paths use the MPEG4
        // material ids.
        context.setVariable("targetMPEG2", Boolean.FALSE);
        context.setVariable("targetMPEG4", Boolean.TRUE);
        context.setVariable("targetVC1", Boolean.FALSE);
        context.setVariable("houseMaterialIdMPEG4", "H4001");
        context.setVariable("broadcastMaterialIdMPEG4", "B4001");

        new MovieVariablesAction().execute(context);

        assertEquals("/media/house/movie/H4001.mpg", context.getVariable("mpeg4HouseFormatPath"));
        // This is a Java literal; the value is \\mediastore\media\house\movie\H4001.mpg, the house
        // path in UNC form.
        assertEquals("\\\\mediastore\\media\\house\\movie\\H4001.mpg", context.getVariable("mpeg4HouseFormatPathUNC"));
        assertEquals("/media/broadcast/movie/B4001.ats", context.getVariable("mpeg4BroadcastFormatPath"));
        assertEquals("/media/broadcast/movie/B4001.mf", context.getVariable("mpeg4MetadataPath"));
        // The house material id is also copied without a suffix, taken from the enabled MPEG4
        // target.
        assertEquals("H4001", context.getVariable("houseMaterialId"));
        assertEquals("Movie", context.getVariable("type"));
    }

    @Test
    public void encoderProfileFollowsTheFormatOfTheMovieMetadata() throws Exception {
        File folder = Files.createTempDirectory("package").toFile();
        // Only the folder and its ADI.XML exist; MOV001.mpg is never written, so the input path
        // serves only to locate the folder.
        Files.write(new File(folder, "ADI.XML").toPath(), ("<ADI><Asset><Asset><Metadata><AMS Asset_Class=\"movie\"/>"
            + "<App_Data App=\"MOD\" Name=\"format\" Value=\"HD\"/></Metadata></Asset></Asset></ADI>").getBytes("UTF-8"));
        ExecutionContext context = context();
        context.setVariable("InputPath", new File(folder, "MOV001.mpg").getPath());

        new GetEncoderProfileFromMetadataAction().execute(context);
        new ProfileSelectorAction().execute(context);
        assertEquals("HD Movie", context.getVariable("EncodingProfile"));

        ExecutionContext other = context();
        // A format other than HD, here 4K, gives SD Movie.
        other.setVariable("format", "4K");
        new ProfileSelectorAction().execute(other);
        assertEquals("SD Movie", other.getVariable("EncodingProfile"));
    }

    private static ExecutionContext context() {
        ProcessDefinition definition = ProcessDefinition.parseXmlString(
            "<process-definition name='movie'><start-state name='start'/></process-definition>");
        return new ExecutionContext(new ProcessInstance(definition).getRootToken());
    }
}
