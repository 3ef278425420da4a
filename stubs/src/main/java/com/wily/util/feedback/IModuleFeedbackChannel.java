package com.wily.util.feedback;

/**
 * Stand-in for the agent's feedback channel: the log the extension writes to.
 */
public interface IModuleFeedbackChannel {

    void info(Module module, String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void debug(String message);

    boolean isDebugEnabled();
}
