package com.wily.util.feedback;

/**
 * Stand-in for the agent's Module: the name a feedback line is logged under.
 */
public class Module {

    private final String name;

    public Module(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
