package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

/**
 * An access token of the Microsoft identity platform, read from the token response
 * (access_token, token_type, expires_in seconds). It expires expires_in seconds after it was
 * read; a new token (none read yet) counts as expired. getAccess_token gives the value of the
 * Authorization header that Graph expects ("Bearer " and the token).
 */
public class MSToken {
    private String access_token;
    private String token_type = "Bearer";
    private long expireAt;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getAccess_token() {
        return token_type + " " + access_token;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public void setExpires_in(long expires_in) {
        this.expireAt = System.currentTimeMillis() + expires_in * 1000L;
    }

    public boolean isExpire() {
        return access_token == null || System.currentTimeMillis() >= expireAt;
    }
}
