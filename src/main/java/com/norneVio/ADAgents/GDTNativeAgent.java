package com.norneVio.ADAgents;

/**
 * The native ad agent, whose name tags the banner's log lines.
 */
public class GDTNativeAgent {
}
