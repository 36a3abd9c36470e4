/*
 * Registers the sandbox instrument with Truffle under SandboxInstrument.ID with an untrusted
 * sandbox policy, names its implementation class, creates a new instance on each create call and
 * exports no service classes.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.instrumentation.TruffleInstrument.Registration;
import com.oracle.truffle.api.instrumentation.provider.TruffleInstrumentProvider;

import java.util.Collection;
import java.util.List;

import org.graalvm.polyglot.SandboxPolicy;

@GeneratedBy(SandboxInstrument.class)
@Registration(id = SandboxInstrument.ID, name = "Sandbox", sandbox = SandboxPolicy.UNTRUSTED)
public final class SandboxInstrumentProvider extends TruffleInstrumentProvider {

    @Override
    protected String getInstrumentClassName() {
        return "com.oracle.truffle.sandbox.SandboxInstrument";
    }

    @Override
    protected Object create() {
        return new SandboxInstrument();
    }

    @Override
    protected Collection<String> getServicesClassNames() {
        // An empty list means the instrument offers no services for others to look up.
        return List.of();
    }
}
