package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Restriction;

import java.util.ArrayList;
import java.util.List;

/**
 * What applies in a protected area: its restrictions and its rules (JSON via ObjectMappers).
 */
public class ProtectedAreaInfo {

    private List<Restriction> restrictions = new ArrayList<>();
    private List<Rule> rules = new ArrayList<>();

    private ProtectedAreaInfo() {
    }

    /** Never null. */
    public List<Restriction> getRestrictions() {
        // A fresh list when null, so adding to it changes nothing stored here.
        return restrictions != null ? restrictions : new ArrayList<>();
    }

    /**
     * Not guarded like getRestrictions: returns null when the JSON sets rules to null.
     */
    public List<Rule> getRules() {
        return rules;
    }

    /** A rule of the area. */
    public static class Rule {

        private String title;

        private Rule() {
        }

        public String getTitle() {
            return title;
        }
    }
}
