// Stand-in for the document engine API (a host program not available here).
package nuix;

public interface CaseNotesStore {
    void addNote(String name, String author, String note);
    String getNoteAsString(String name);
}
