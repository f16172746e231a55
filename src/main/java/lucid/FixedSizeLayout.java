/*
 * AWT layout manager that always reports the size given at construction as preferred, never moves
 * or resizes children, and reports the bounding box of visible children as the minimum.
 */
package lucid;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class FixedSizeLayout implements LayoutManager {
    private Dimension preferredSize;

    public FixedSizeLayout(int width, int height) {
        this.preferredSize = new Dimension(width, height);
    }

    public void addLayoutComponent(String s, Component component) {
    }

    public void layoutContainer(Container container) {
    }

    public Dimension minimumLayoutSize(Container container) {
        // Starting from an empty rectangle at the origin makes the result reach from (0,0) to the
        // farthest visible edge; a child at (10,20) sized 100 by 50 gives 110 by 70.
        Rectangle rectangle = new Rectangle(0, 0);
        int countComponents = container.countComponents();

        for (int index = 0; index < countComponents; index++) {
            Component component = container.getComponent(index);
            if (component.isVisible()) {
                rectangle.add(component.bounds()); // deprecated!
            }
        }
        return new Dimension(rectangle.width, rectangle.height);
    }

    public Dimension preferredLayoutSize(Container container) {
        return this.preferredSize;
    }

    public void removeLayoutComponent(Component component) {
    }
}
