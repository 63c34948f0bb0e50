package app.core;

/**
 * A favourite contact: its local row id, the id the server gave it when backed up, name, phone
 * number, photo, when it was added, whether it is backed up, and whether it is selected in the
 * list. Setters return the contact so a row can be built in one chain.
 */
public class ContactInfo {

    private String id;
    private int uid;
    private String name;
    private String number;
    private String photo;
    private long dateAdded;
    private boolean selected;
    private boolean backup;

    /** Local database row id. */
    public String getId() {
        return id;
    }

    public ContactInfo setId(String id) {
        this.id = id;
        return this;
    }

    /** Server id; 0 while the contact was never backed up. */
    public int getUid() {
        return uid;
    }

    public ContactInfo setUid(int uid) {
        this.uid = uid;
        return this;
    }

    public String getName() {
        return name;
    }

    public ContactInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getNumber() {
        return number;
    }

    public ContactInfo setNumber(String number) {
        this.number = number;
        return this;
    }

    /** Photo URI, may be null or empty. */
    public String getPhoto() {
        return photo;
    }

    public ContactInfo setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    /** Epoch seconds. */
    public ContactInfo setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
        return this;
    }

    public boolean isSelected() {
        return selected;
    }

    public ContactInfo setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public ContactInfo setBackup(boolean backup) {
        this.backup = backup;
        return this;
    }
}
