// Host stand-in (tests only): the Robolectric runner that puts the host's shadows into a test.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * RobolectricTestRunner that adds {@link Host#SHADOWS} to every test it runs (as extra shadows,
 * so their classes are instrumented too), so a test or the start command only says
 * {@code @RunWith(HostRunner.class)}; no robolectric.properties entry is needed.
 */
public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Set<Class<?>> all = new LinkedHashSet<>(Arrays.asList(super.getExtraShadows(method)));
        all.addAll(Arrays.asList(Host.SHADOWS));
        return all.toArray(new Class<?>[0]);
    }
}
