/*
 * Keeps a process's notes both as a legacy newline-separated text and as a list of maps keyed
 * "user", "note" and "timestamp". Setting the text reparses it into the list, and the getters
 * reparse lazily whenever the list is empty but the text is not blank. The list can be rendered as
 * "[date user] note" lines or as JSON, and rows can be appended from a list or from a JSON string.
 * setNotes(List) stores the caller's list itself, so later appends change that list.
 */
package com.sysavio.workflow.core;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.DateFormatter;
import com.sysavio.workflow.core.util.JsonObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class WorkflowProcessNote implements Serializable {
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WorkflowProcessNote.class));
    /**
     * Used only to join rendered notes; parsing splits on "\n" alone.
     */
    private static final String LINE_SEPARATOR = "\r\n";
    
    private static final long serialVersionUID = -5808568538517345232L;
    private long id;
    @Deprecated
    private volatile String text;
    private WorkflowProcess process;
    /**
     * One map per note; parsed rows always have "user" and "note", and have "timestamp" only when
     * parsing succeeded.
     */
    private List< Map< String, Serializable > > notes = new ArrayList< Map< String, Serializable > >();
    
    
    
    public WorkflowProcessNote() {
        super();
    }
    
    public WorkflowProcessNote(String text) {
        super();
        setText( text );
    }
    
    public long getId() {
        return this.id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getText() {
        return text;
    }
    
    public String getFormatedNotes() {
        // With nothing stored in either form, returns without building anything.
        if(notes.isEmpty() && StringUtils.isBlank(text)) {
            return StringUtils.EMPTY;
        }
        
        StringBuilder noteText = new StringBuilder(200);
        // Fills the list from the legacy text on first use.
        if(notes.isEmpty() && StringUtils.isNotBlank(text)) {
            parseLegacyNotes();
        }
        
        for( Map< String, Serializable > row : notes ) {
            if( noteText.length() > 0 ) {
                noteText.append( LINE_SEPARATOR );
            }
            
            noteText.append( "[" );
            // The value is turned into a string first, so a row without a timestamp passes the
            // text "null"; 0L is given as the fallback.
            Long timestamp = Configuration.toLong( "" + row.get( "timestamp" ), 0L );
            noteText.append( DateFormatter.toStandardDate( timestamp.longValue() ) ).append( " " );
            noteText.append( row.get( "user" ) ).append( "] " );
            // The note is trimmed before output.
            noteText.append( StringUtils.trimToEmpty( "" + row.get( "note" ) ) );
        }
        return noteText.toString();
    }

    public void setText(String text) {
        this.text = text;
        // Empty text makes parseLegacyNotes return early, so the existing list is kept rather than
        // cleared.
        parseLegacyNotes();
    }

    private void parseLegacyNotes() {
        if(StringUtils.isEmpty(text)) {
            return;
        }

        // StringUtils.split drops empty tokens, so blank lines produce no row.
        String[] lines = StringUtils.split(text, "\n"); // do not use line separator
        // Clearing first keeps a reparse from duplicating rows.
        notes.clear();
        for(String line : lines) {
            Map<String, Serializable> row = parseOneNote(line);
            notes.add(row);
        }
    }
    
    /**
     * Expects "note text [user at date]". The note is the text before the last "[". The user and
     * date come from between that "[" and the final character, split at the last "at ". On any
     * failure the whole line is kept as the note, with an empty user and no timestamp.
     */
    private Map<String, Serializable> parseOneNote(String line) {
        try {
            Map< String, Serializable > row = new HashMap< String, Serializable >();
            // For "Fixed it [admin at <date>]", the note is "Fixed it ", userAndTime is "admin at
            // <date>", the last "at " is at index 6, the user is "admin " and the date is the
            // trimmed text after it. A line with no "[" gives index -1, and substring then throws
            // into the fallback.
            int endpositionForNote = line.lastIndexOf("[");
            String note = line.substring(0, endpositionForNote);
            String userAndTime = line.substring(endpositionForNote + 1, line.length() -1);
            int atCharPostion = userAndTime.lastIndexOf("at "); 
            String user = userAndTime.substring(0, atCharPostion);
            String date = StringUtils.trimToEmpty(userAndTime.substring(atCharPostion + 2));
            row.put("user", StringUtils.trimToEmpty(user));
            row.put("note", StringUtils.trimToEmpty(note));
            row.put("timestamp", DateFormatter.convertJavascriptTimeToJava(date).getTime());
            return row;
        } catch(Exception e) {
            logger.warn("Process note could not be parsed: ", e);
            Map< String, Serializable > row = new HashMap< String, Serializable >();
            row.put("user", StringUtils.EMPTY);
            row.put("note", StringUtils.trimToEmpty(line));
            return row;
        }
    }

    public List< Map< String, Serializable > > getNotes() {
        if(notes.isEmpty() && StringUtils.isNotBlank(text)) {
            parseLegacyNotes();
        }
        return notes;
    }
    
    public String getJsonFormattedNotes() {
        // getNotes may trigger the lazy reparse, so legacy text is rendered as well.
        if(getNotes().isEmpty()){
            return StringUtils.EMPTY;
        }
        
        try {
            return JsonObjectMapper.toJsonString(getNotes());
        } catch(Exception e) {
            logger.warn("Process Notes create date format error: ", e);
            return StringUtils.EMPTY;
        }
        
    }

    public void setNotes( List< Map< String, Serializable > > processNotes ) {
        this.notes = processNotes;
    }
    
    public void setNotes(String processNotesJsonString) {
        // An empty string or "[]" clears the list; any other JSON is appended to the existing rows
        // rather than replacing them.
        if(StringUtils.isEmpty(processNotesJsonString) || processNotesJsonString.trim().equals("[]")) {
            notes.clear();
        }
        
        appendNotes(processNotesJsonString);
    }

    
    public WorkflowProcess getProcess() {
        return process;
    }



    public void setProcess(WorkflowProcess process) {
        this.process = process;
    }



    public void appendNotes( List< Map< String, Serializable > > items ) {
        if( items == null || items.isEmpty() ) {
            return ;
        }
        
        // The given maps are added after the existing rows, in order.
        notes.addAll( items );
    }
    
    /**
     * append the @param processNotesText behind exist notes. here really append the note at the last
     * @param processNotesText
     */
    public void appendNotes( String processNotesText ) {
        
        if( StringUtils.isEmpty( processNotesText ) ) {
            return ;
        }
        
        String newNotes = processNotesText; 
        // A single JSON object without brackets is wrapped so it parses as a one-element list.
        if( !processNotesText.startsWith( "[" ) ) {
            newNotes = "[" + processNotesText + "]";
        }
        
        List< Map< String, Serializable > > items = JsonObjectMapper.toList( newNotes );
        // An empty parse result leaves the notes unchanged.
        if( items.isEmpty() ) {
            return ;
        }
        
        appendNotes( items );
    }
}
