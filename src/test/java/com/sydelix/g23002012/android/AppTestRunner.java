package com.sydelix.g23002012.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test as a new app process: a class loader of its own (told apart by a package name that
 * names the test), so the SDK's static state does not carry over from one test to the next.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The added package matches no class; it only makes each test's configuration distinct,
        // e.g. "process.BankTest.publicBankCalls", so no two tests share a class loader or its
        // static state.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).addInstrumentedPackage(
                "process." + method.getDeclaringClass().getSimpleName() + "." + method.getName()).build();
    }
}
