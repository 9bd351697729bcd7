/*
 * Enumerates the login types. Each type is tied to a group, which decides how a restored or
 * unbound session of that type is handled. Each also carries the passport method that logs in with
 * it and, for social types, the platform prefix. Lookups go by the constant's name, ignoring case,
 * and the social key is that same name lower-cased.
 */
package com.obterex.sdk.account;

/**
 * The ways to log in. The lower-cased name is the type's key everywhere: in fromString, in the
 * resource names of the windows (dd__account_facebook_logo) and as the social helper's adapter
 * name.
 */
public enum ObterexAccountType {
    Express(Group.Express, "express_login", null),
    Email(Group.Email, "email_login", null),
    Facebook(Group.Social, "social_login", "fb"),
    VK(Group.Social, "social_login", "vk"),
    WeChat(Group.Social, "social_login", "wechat"),
    GooglePlus(Group.Social, "social_login", "googleplus"),
    Naver(Group.Social, "social_login", "naver"),
    Google(Group.Social, "social_login", "google");

    public enum Group {
        Express, Email, Social
    }

    private final Group group;
    private final String api;
    private final String socialPlatform;

    ObterexAccountType(Group group, String api, String socialPlatform) {
        this.group = group;
        this.api = api;
        this.socialPlatform = socialPlatform;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * The passport "method" that logs in with this type.
     */
    public String getApi() {
        return api;
    }

    /**
     * The social helper's key, e.g. "facebook".
     */
    public String getSocialType() {
        // Derived from the constant's name, so GooglePlus gives "googleplus" and Express gives
        // "express"; renaming a constant changes this key.
        return name().toLowerCase();
    }

    /**
     * The platform as the passport names it: the prefix of platform_id ("fb:<uid>").
     */
    public String getSocialPlatform() {
        return socialPlatform;
    }

    /**
     * Null for an unknown name or "".
     */
    public static ObterexAccountType fromString(String type) {
        // Linear, case-insensitive scan: "FACEBOOK" and "facebook" both give Facebook, and null
        // never matches because equalsIgnoreCase returns false for it.
        for (ObterexAccountType accountType : values()) {
            if (accountType.name().equalsIgnoreCase(type)) {
                return accountType;
            }
        }
        return null;
    }
}
