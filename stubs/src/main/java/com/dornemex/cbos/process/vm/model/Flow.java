package com.dornemex.cbos.process.vm.model;

import java.util.List;

/**
 * Stand-in for the host's runnable flow: its diagram (one line a transition) and its micro
 * programs (one line an activity), as text dumps.
 */
public class Flow {
    private final List<String> diagram;
    private final List<String> microPrograms;

    public Flow(List<String> diagram, List<String> microPrograms) {
        this.diagram = diagram;
        this.microPrograms = microPrograms;
    }

    public String dumpDiagram() {
        return "\r\n" + String.join("\r\n", diagram) + "\r\n";
    }

    public String dumpMicroPrograms() {
        return "\r\n" + String.join("\r\n", microPrograms) + "\r\n";
    }
}
