/*
 * Exercises the pooling-container helpers on a three-level view tree. Marking the root as a
 * container puts its descendants inside one, but not the root itself. Listeners are called in
 * reverse order of adding; release reaches the whole tree, while recycling reaches only direct
 * children.
 */
package view.pooling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PoolingContainerTest {
    @Test
    public void releaseReachesListenersOfTheTreeInReverseOrderAndOnlyDirectChildrenOnRecycle() {
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout child = new FrameLayout(root.getContext());
        View grandChild = new View(root.getContext());
        root.addView(child);
        child.addView(grandChild);

        assertFalse(PoolingContainerKt.isInPoolingContainer(grandChild));
        PoolingContainerKt.setPoolingContainer(root, true);
        assertTrue(PoolingContainerKt.isInPoolingContainer(grandChild));
        assertFalse(PoolingContainerKt.isInPoolingContainer(root));

        List<String> calls = new ArrayList<>();
        PoolingContainerKt.addPoolingContainerListener(child, () -> calls.add("child-1"));
        // Added after child-1, so release calls child-2 first.
        PoolingContainerKt.addPoolingContainerListener(child, () -> calls.add("child-2"));
        PoolingContainerListener removed = () -> calls.add("removed");
        PoolingContainerKt.addPoolingContainerListener(grandChild, removed);
        // A listener removed before release is never called.
        PoolingContainerKt.removePoolingContainerListener(grandChild, removed);
        PoolingContainerKt.addPoolingContainerListener(grandChild, () -> calls.add("grandChild"));

        // Release reaches grandChild too, after both of child's listeners.
        PoolingContainerKt.setContainerChildrenRelease(root);
        assertEquals(List.of("child-2", "child-1", "grandChild"), calls);

        calls.clear();
        // Recycling reaches only the root's direct children, so grandChild's listener is not
        // called.
        PoolingContainerKt.setContainerAllChildrenRecycled(root);
        assertEquals(List.of("child-2", "child-1"), calls);
    }
}
