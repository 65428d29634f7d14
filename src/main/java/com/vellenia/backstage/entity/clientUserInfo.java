package com.vellenia.backstage.entity;

import java.io.Serializable;

/**
 * One family member. An empty name is the account holder. Age and sex may be missing (a member
 * added without an age), so their getters give 0 then.
 */
public class clientUserInfo implements Serializable {
    private String id;
    private Integer age;
    private String name;
    private Integer sex;
    private String uID;
    private String createTime;
    private String familyId;
    /** List selection on screen only; never sent. */
    private transient boolean select;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getAge() {
        return age == null ? 0 : age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 1 = male. */
    public int getSex() {
        return sex == null ? 0 : sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getuID() {
        return uID;
    }

    public void setuID(String uID) {
        this.uID = uID;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
