/*
 * Read-only holder of the shop user's profile; balance, reward and dividend ratio are floats, so
 * they hold binary approximations of decimal amounts rather than exact values.
 */
package com.vm.shadowsocks.bean;

/**
 * The shop user of GET /v1.0/user.
 */
public class UserBean {
    private String username;
    private String phoneNumber;
    private float userBalance;
    private float userReward;
    private float dividendRatio;
    private String invitationCode;

    public String getUsername() {
        return username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public float getUserBalance() {
        return userBalance;
    }

    public float getUserReward() {
        return userReward;
    }

    public float getDividendRatio() {
        return dividendRatio;
    }

    public String getInvitationCode() {
        return invitationCode;
    }
}
