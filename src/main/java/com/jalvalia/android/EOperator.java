/*
 * Lists comparison operators, each tagged with a short text alias. getOperator picks the first
 * operator, in a fixed order, whose alias appears anywhere in the given string.
 */
package com.jalvalia.android;

public enum EOperator {

    NULL("null"),
    NOT_NULL("notnull"),
    EQUALS("eq"),
    NOT_EQUALS("ne"),
    GREATER_THAN("gt"),
    GREATER_THAN_EQUAL("ge"),
    LESS_THAN("lt"),
    LESS_THAN_EQUAL("le");

    private String alias;
    EOperator(String alias) {
        this.alias = alias;
    }

    public static EOperator getOperator(String string){
        // Matching is by containment, not equality, so order matters: "notnull" contains "null",
        // so NOT_NULL must be checked before NULL. For any input, the first alias found wins.
        if(string.contains(EOperator.NOT_NULL.getAlias())){
            return NOT_NULL;
        }else if(string.contains(EOperator.NULL.getAlias())) {
            return NULL;
        }else if(string.contains(EOperator.EQUALS.getAlias())) {
            return EQUALS;
        }else if(string.contains(EOperator.NOT_EQUALS.getAlias())) {
            return NOT_EQUALS;
        }else if(string.contains(EOperator.GREATER_THAN.getAlias())) {
            return GREATER_THAN;
        }else if(string.contains(EOperator.GREATER_THAN_EQUAL.getAlias())) {
            return GREATER_THAN_EQUAL;
        }else if(string.contains(EOperator.LESS_THAN.getAlias())) {
            return LESS_THAN;
        }else if(string.contains(EOperator.LESS_THAN_EQUAL.getAlias())) {
            return LESS_THAN_EQUAL;
        }
        // Null is returned when no alias occurs. A null argument throws NullPointerException at
        // the first contains call.
        return null;
    }

    public String getAlias() {
        return alias;
    }
}
