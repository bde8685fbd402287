package com.BelbeNix.ruchinkulkarni.Contacts_Manager;

/**
 * One search result of Delete_Contact (a contact's id, name and numbers) or one phone row of
 * Delete_Duplicates_Activity (the phone row's id, its contact's id and name and the number),
 * with whether it is ticked for deletion.
 */
public class id_phone_map {
    private String id;
    private String contactId;
    private String name;
    private String ph;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPh() {
        return ph;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
