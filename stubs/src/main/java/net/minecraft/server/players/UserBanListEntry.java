// Stand-in for Minecraft's UserBanListEntry: one banned profile with its dates, source and reason.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Date;

public class UserBanListEntry {
    private final GameProfile user;
    private final Date created;
    private final String source;
    private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.created = created == null ? new Date() : created;
        this.source = source;
        this.expires = expires;
        this.reason = reason;
    }

    public GameProfile getUser() {
        return user;
    }

    public Date getCreated() {
        return created;
    }

    public String getSource() {
        return source;
    }

    public Date getExpires() {
        return expires;
    }

    public String getReason() {
        return reason;
    }

    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }
}
