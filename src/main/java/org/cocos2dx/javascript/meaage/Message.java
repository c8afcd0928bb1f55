/*
 * Plain data holder grouping a name, a numeric code and a JSON payload for one reply.
 */
package org.cocos2dx.javascript.meaage;

import org.json.JSONObject;

public class Message {
    public String message; // 消息名，用于js端使用消息分发
    public Number result; // 结果码，用作特定情况下的区分

    public JSONObject data; // 返回数据
}
