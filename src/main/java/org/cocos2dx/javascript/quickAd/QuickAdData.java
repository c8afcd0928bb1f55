/*
 * Holds one loaded ad's id, bid id and price, copied into each event payload.
 */
package org.cocos2dx.javascript.quickAd;

public class QuickAdData {
  public String ad_id = "";
  public String bid_id = "";
  public String bid_price = "";

  public QuickAdData(String ad, String bid, String price){
    ad_id = ad;
    bid_id = bid;
    bid_price = price;
  }
}
