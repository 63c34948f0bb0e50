/*
 * Plain holder filled through its setters with no parsing or checks; the flag starts false and
 * every text field starts null until set, so readers must allow for null name, phone, customer id
 * or date.
 */
package model;

/**
 * One sale of a product as the transactions sheet lists it; the buyer's own sales are marked.
 */
public class TransactionModel {

    private boolean isUser;
    private String name;
    private String phone;
    private String customerId;
    /**
     * Kept as the text given; no date format is checked.
     */
    private String date;

    public boolean isUser() {
        return isUser;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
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

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
