/*
 * Pairs an item name with its string value. Both are set once in the constructor and only read
 * afterwards.
 */
package cn.tallarel.appplus.appdetail;

/**
 * One label/value row of the detail screen.
 */
public class AppDetail {
    private String itemName;
    private String itemValue;

    public AppDetail(String itemName, String itemValue) {
        this.itemName = itemName;
        this.itemValue = itemValue;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemValue() {
        return itemValue;
    }
}
