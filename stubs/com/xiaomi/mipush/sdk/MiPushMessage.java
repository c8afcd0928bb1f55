// Stand-in for MiPush's message (see standins.mipush.MiPushService, which delivers them).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private final String messageId;
    private final String title;
    private final String description;
    private final String content;
    private final HashMap<String, String> extra;
    private final String topic;
    private final String alias;
    private final String userAccount;

    /** topic, alias and userAccount name the target; all null: every registered device. */
    public MiPushMessage(String messageId, String title, String description, String content,
                         Map<String, String> extra, String topic, String alias, String userAccount) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.extra = extra == null ? new HashMap<>() : new HashMap<>(extra);
        this.topic = topic;
        this.alias = alias;
        this.userAccount = userAccount;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public String getTopic() {
        return topic;
    }

    public String getAlias() {
        return alias;
    }

    public String getUserAccount() {
        return userAccount;
    }

    @Override
    public String toString() {
        return "messageId=" + messageId + " title=" + title + " description=" + description + " content=" + content
                + " extra=" + extra + " topic=" + topic + " alias=" + alias + " userAccount=" + userAccount;
    }
}
