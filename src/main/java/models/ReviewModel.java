package models;

/**
 * A review (testimonial) of a product: who wrote it, the message and when. The product screen's
 * reviews sheet marks the user's own reviews; a transaction shows the review written for it.
 */
public class ReviewModel {

    private int id;
    private boolean isUser;
    private boolean published;
    private String name = "";
    private String phone = "";
    private String message = "";
    private int timestamp;
    private String date = "";

    public void setId(int id) {
        this.id = id;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** When the review was written, in epoch seconds. */
    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
