/*
 * Builds a temporary folder holding a base workflow bundle and a fr_FR bundle, and starts the
 * resource service delegate on it before each test and stops it after. The first test checks
 * lookups by key, group and locale, the fallback and default rules, the locale and bundle-name
 * listings, and the generated JSON. The second checks that a changed bundle file is read again
 * once its modify event is handled.
 */
package com.sysavio.neptune.i18n.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.i18n.common.I18nVariableJavascriptGenerator;
import com.sysavio.neptune.i18n.common.MessageBundle;
import com.sysavio.neptune.i18n.service.io.FileEventHandler;
import com.sysavio.neptune.i18n.service.io.FileResourceWatcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class I18nResourceServiceDelegateTest {

  private Path folder;
  private I18nResourceServiceDelegate delegate;

  @Before
  public void startDelegate() throws Exception {
    folder = Files.createTempDirectory("i18n");
    write("workflow.properties", "title=Workflow\nsaved=Saved {0} orders\n");
    // The accented text is written as UTF-8 bytes and expected back unchanged, so the loader must
    // decode these files as UTF-8.
    write("workflow_fr_FR.properties", "title=Flux de travail \u00e9tapes\nsaved={0} ordres enregistr\u00e9s\n");
    delegate = new I18nResourceServiceDelegate(Collections.singletonList(folder));
    delegate.start();
  }

  @After
  public void stopDelegate() {
    delegate.stop();
  }

  private void write(String name, String text) throws Exception {
    Files.write(folder.resolve(name), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void looksUpGroupMessagesByLocaleWithFallbackAndDefaults() throws Exception {
    MessageBundle bundle = delegate.getMessageBundleInstance();
    assertEquals("Flux de travail \u00e9tapes", bundle.getMessageValue("title", "workflow", "dflt", Locale.FRANCE));
    // fr_CA has no file of its own, so the lookup falls back to the base bundle, not to the fr_FR
    // one.
    assertEquals("Workflow", bundle.getMessageValue("title", "workflow", "dflt", Locale.CANADA_FRENCH));
    // The argument 3 fills the {0} placeholder of the French pattern.
    assertEquals("3 ordres enregistr\u00e9s", bundle.getMessageValue("saved", "workflow", "dflt", Locale.FRANCE, 3));
    // An unknown key and an unknown group both yield the default value passed in.
    assertEquals("dflt", bundle.getMessageValue("missing", "workflow", "dflt", Locale.FRANCE));
    assertEquals("dflt", bundle.getMessageValue("title", "nogroup", "dflt", Locale.FRANCE));

    assertTrue(delegate.getAvailableLocales().contains(Locale.FRANCE));
    assertTrue(delegate.getAvailableLanguageMap().containsKey("fr_FR"));
    assertEquals(Collections.singleton("workflow"), delegate.getNeptuneSettingMappingBundleNames());

    // The thread-scope locale is cleared in finally so it does not carry over to later code on the
    // same thread.
    com.ericsson.neptune.i18n.I18nLocaleUtil.setThreadScopeLocale(Locale.FRANCE);
    try {
      String script = new I18nVariableJavascriptGenerator(delegate).getResourceBundleJsonByGroup("workflow");
      assertTrue(script, script.contains("\"title\":\"Flux de travail \u00e9tapes\""));
    } finally {
      com.ericsson.neptune.i18n.I18nLocaleUtil.clearThreadScopeLocale();
    }
  }

  @Test
  public void aChangedBundleFileIsReadAgainAfterItsEvent() throws Exception {
    MessageBundle bundle = delegate.getMessageBundleInstance();
    assertEquals("Workflow", bundle.getMessageValue("title", "workflow", "dflt", Locale.ROOT));
    write("workflow.properties", "title=Orders\n");
    // The event goes to the handler directly instead of through the watcher, and the bundle
    // obtained before the change then returns the new value.
    new FileEventHandler().handleEvent(new FileResourceWatcher.Event<>(StandardWatchEventKinds.ENTRY_MODIFY,
        folder.resolve("workflow.properties")));
    assertEquals("Orders", bundle.getMessageValue("title", "workflow", "dflt", Locale.ROOT));
  }
}
