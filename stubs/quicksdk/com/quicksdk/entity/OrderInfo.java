// Stand-in for QuickSDK's OrderInfo: the order that the app hands Payment.pay.
package com.quicksdk.entity;

/**
 * Setters store values unchecked; only the order ID and extras string are readable.
 */
public class OrderInfo {
    private String cpOrderID;
    private String goodsID;
    private String goodsName;
    private String goodsDesc;
    private int count;
    private double amount;
    private String extrasParams;

    public void setCpOrderID(String value) { cpOrderID = value; }
    public void setGoodsID(String value) { goodsID = value; }
    public void setGoodsName(String value) { goodsName = value; }
    public void setGoodsDesc(String value) { goodsDesc = value; }
    public void setCount(int value) { count = value; }
    public void setAmount(double value) { amount = value; }
    public void setExtrasParams(String value) { extrasParams = value; }

    public String getCpOrderID() { return cpOrderID; }
    public String getExtrasParams() { return extrasParams; }
}
