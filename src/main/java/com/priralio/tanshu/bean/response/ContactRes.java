/*
 * One SOS contact as listed by GET sos/contacts. Its refid is the path key for DELETE
 * sos/contacts/{refid}. phone and relationship have setters so they can be changed locally.
 */
package com.priralio.tanshu.bean.response;

public class ContactRes {
    private String refid;
    private String phone;
    private String relationship;

    public String getRefid() {
        return refid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }
}
