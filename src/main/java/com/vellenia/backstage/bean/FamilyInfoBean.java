/*
 * Gson-filled reply of the family member list: a status, a message and a list of members whose
 * fields are read by name. Unlike clientUserInfo, age and sex stay null here when missing, so
 * callers that unbox them must check first.
 */
package com.vellenia.backstage.bean;

import java.util.List;

/** Reply of familyUser/myFamilyUsers: the account's members, the account holder first. */
public class FamilyInfoBean {
    private int status;
    private String message;
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private Integer age;
        private String name;
        private Integer sex;
        /**
         * Gson matches the JSON key "UID" exactly, in upper case, because that is how the field is
         * named.
         */
        private String UID;
        private String createTime;
        private String familyId;

        public String getId() {
            return id;
        }

        public Integer getAge() {
            return age;
        }

        public String getName() {
            return name;
        }

        public Integer getSex() {
            return sex;
        }

        public String getUID() {
            return UID;
        }

        public String getCreateTime() {
            return createTime;
        }

        public String getFamilyId() {
            return familyId;
        }
    }
}
