/*
 * Checks TimeWindow's half-open bounds: windows that only touch neither intersect nor can be
 * intersected, and a start after the end is refused.
 */
package cern.nxcals.api.domain;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TimeWindowTest {
    @Test
    void windowsIntersectWhenTheyShareAnInstant() {
        TimeWindow window = TimeWindow.between(10, 20);
        assertThat(window.intersects(TimeWindow.between(19, 30))).isTrue();
        assertThat(window.intersects(TimeWindow.between(12, 13))).isTrue();
        // [10,20) and [20,30) touch at 20 but share nothing: 10 < 30 holds, but 20 < 20 fails
        // because the end is exclusive.
        assertThat(window.intersects(TimeWindow.between(20, 30))).isFalse();
        assertThat(window.intersects(TimeWindow.between(0, 10))).isFalse();
        assertThat(window.intersects(TimeWindow.infinite())).isTrue();
    }

    @Test
    void intersectGivesTheCommonPartOrFails() {
        TimeWindow window = TimeWindow.between(10, 20);
        // max(10,15) = 15 and min(20,30) = 20 give [15,20).
        assertThat(window.intersect(TimeWindow.between(15, 30))).isEqualTo(TimeWindow.between(15, 20));
        // The infinite window spans 0 to Long.MAX_VALUE, so the common part is the window itself.
        assertThat(window.intersect(TimeWindow.infinite())).isEqualTo(window);
        assertThatThrownBy(() -> window.intersect(TimeWindow.between(20, 30)))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> TimeWindow.between(2, 1)).isInstanceOf(IllegalArgumentException.class);
    }
}
