package im.sum.controllers;

/**
 * Base of the handlers for frames the server pushes unasked. A handler with ignore set drops the
 * messages it would otherwise show.
 */
public abstract class IncomingHandler {

    protected boolean ignore = false;

    public abstract void handle(String input);
}
