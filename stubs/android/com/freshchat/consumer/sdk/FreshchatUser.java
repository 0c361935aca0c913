/*
 * Stand-in for com.freshchat.consumer.sdk.FreshchatUser of the Freshchat SDK, which no registry
 * serves here: the name and phone the app gives the chat service.
 */
package com.freshchat.consumer.sdk;

public class FreshchatUser {

    private String firstName;
    private String lastName;
    private String phoneCountryCode;
    private String phone;

    FreshchatUser() {
    }

    FreshchatUser(FreshchatUser other) {
        this.firstName = other.firstName;
        this.lastName = other.lastName;
        this.phoneCountryCode = other.phoneCountryCode;
        this.phone = other.phone;
    }

    public FreshchatUser setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public FreshchatUser setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public FreshchatUser setPhone(String countryCode, String phone) {
        this.phoneCountryCode = countryCode;
        this.phone = phone;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }

    public String getPhone() {
        return phone;
    }
}
