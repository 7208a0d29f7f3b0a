/*
 * Carries one reported exception's category, name, reason and call stack behind getters only.
 * Instances come only from the nested Builder: its constructor takes the category, and the chained
 * name, reason and callStack setters are optional, leaving null for any value never set. build
 * hands the builder to the private constructor, which copies each field across.
 */
package com.mm.rifle.exception;

public class RifleException {
    private RifleExceptionType category; // type
    private String name;
    private String reason;
    private String[] callStack;

    private RifleException(Builder builder) {
        this.category = builder.category;
        this.name = builder.name;
        this.reason = builder.reason;
        this.callStack = builder.callStack;
    }

    //getter方法
    public RifleExceptionType getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public String[] getCallStack() {
        return callStack;
    }

    /**
     * 构造器
     */
    public static final class Builder {
        private RifleExceptionType category;
        private String name;
        private String reason;
        private String[] callStack;

        public Builder(RifleExceptionType category) {
            category(category);
        }

        /**
         * Private, so callers can set the category only once, through the Builder constructor, and
         * never replace it later in the chain.
         */
        private Builder category(RifleExceptionType category) {
            this.category = category;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder reason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder callStack(String[] callStack) {
            this.callStack = callStack;
            return this;
        }

        public RifleException build() {
            return new RifleException(this);
        }
    }
}
