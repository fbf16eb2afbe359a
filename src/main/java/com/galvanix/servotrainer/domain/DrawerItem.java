package com.galvanix.servotrainer.domain;

/**
 * Object that stands for the different menu items on the navigation drawer.
 */
public class DrawerItem {

    /**
     * Selects the kind of drawer row. Its values are only stored here and are interpreted by
     * whoever builds the drawer.
     */
    private int drawerViewType;

    private String email;
    private int imgIconId;
    private String name;
    private int profileImageId;
    private String title;


    /**
     * Constructor.
     * @param drawerViewType type of drawer view
     * @param email user email
     * @param imgIconId Id for drawable icon
     * @param name name shown on drawer menu
     * @param profileImageId Id for drawable profile image
     * @param title text in title row
     */
    public DrawerItem(int drawerViewType, String email, int imgIconId, String name,
                      int profileImageId, String title) {
        this.drawerViewType = drawerViewType;
        this.email = email;
        this.imgIconId = imgIconId;
        this.name = name;
        this.profileImageId = profileImageId;
        this.title = title;
    }

    /**
     * Empty constructor
     */
    public DrawerItem() {
    }

    public int getDrawerViewType() {
        return drawerViewType;
    }

    public void setDrawerViewType(int drawerViewType) {
        this.drawerViewType = drawerViewType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getImgIconId() {
        return imgIconId;
    }

    public void setImgIconId(int imgIconId) {
        this.imgIconId = imgIconId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProfileImageId() {
        return profileImageId;
    }

    public void setProfileImageId(int profileImageId) {
        this.profileImageId = profileImageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
