package app.selection;

import com.sysato.comic.models.UserSession;

public class MemberChecker {
    public static boolean isMember() {
        return UserSession.isVip() || UserSession.isAvVip();
    }
}
