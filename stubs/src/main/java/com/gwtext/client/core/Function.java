// Stand-in for com.gwtext.client.core.Function (gwt-ext, not on Maven Central): a callback without arguments, run
// when a Tool is clicked.
package com.gwtext.client.core;

public interface Function {

    void execute();
}
