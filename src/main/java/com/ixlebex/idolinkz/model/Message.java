/*
 * Immutable chat message built through the nested Builder. The type is fixed when the builder is
 * created, the other fields are optional chained setters, and build copies them into a fresh
 * Message. Username, gender and vip form one set of details, and the to-prefixed fields form a
 * second set of display name, gender and vip.
 */
package com.ixlebex.idolinkz.model;

public class Message {
    private int mType;
    private String mMessage;
    private String mUsername;
    private String mTime;
    private String mGender;
    private String mVip;
    private String mToDisplayName;
    private String mToGender;
    private String mToVip;

    /**
     * Private, so a Message can only come from Builder.build, which sets the fields directly
     * through nested-class access.
     */
    private Message() {
    }

    public int getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * Returns the time string exactly as given to Builder.time, or null if it was never set.
     */
    public String getmTime() {
        return mTime;
    }

    public String getGender() {
        return mGender;
    }

    public String getVip() {
        return mVip;
    }

    public String getToDisplayName() {
        return mToDisplayName;
    }

    public String getToGender() {
        return mToGender;
    }

    public String getToVip() {
        return mToVip;
    }

    public static class Builder {
        /**
         * Final because the type is required by the constructor and cannot be changed by later
         * chained calls.
         */
        private final int mType;
        private String mUsername;
        private String mMessage;
        private String mTime;
        private String mGender;
        private String mVip;
        private String mToDisplayName;
        private String mToGender;
        private String mToVip;

        public Builder(int type) {
            mType = type;
        }

        /**
         * Each setter returns this so calls can be chained, for example new
         * Builder(t).username(u).message(m).build().
         */
        public Builder username(String username) {
            mUsername = username;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder time(String time) {
            mTime = time;
            return this;
        }

        public Builder gender(String gender) {
            mGender = gender;
            return this;
        }

        public Builder vip(String vip) {
            mVip = vip;
            return this;
        }

        public Builder toDisplayName(String toDisplayName) {
            mToDisplayName = toDisplayName;
            return this;
        }

        public Builder toGender(String toGender) {
            mToGender = toGender;
            return this;
        }

        public Builder toVip(String toVip) {
            mToVip = toVip;
            return this;
        }

        /**
         * Copies the builder's current values, so one builder can produce several messages and
         * later setter calls do not change messages already built; strings never set stay null.
         */
        public Message build() {
            Message message = new Message();
            message.mType = mType;
            message.mUsername = mUsername;
            message.mMessage = mMessage;
            message.mTime = mTime;
            message.mGender = mGender;
            message.mVip = mVip;
            message.mToDisplayName = mToDisplayName;
            message.mToGender = mToGender;
            message.mToVip = mToVip;
            return message;
        }
    }
}
