// Stand-in for TourGuide: steps played one after another; with ContinueMethod.None a step gives
// way to the next only when TourGuide.next() is called.
package tourguide.tourguide;

import java.util.ArrayList;
import java.util.List;

public class Sequence {
    public enum ContinueMethod { None }

    final List<TourGuide> mSteps = new ArrayList<>();
    int mIndex;
    private Overlay mDefaultOverlay;
    private Pointer mDefaultPointer;

    void add(TourGuide step) {
        if (step.mOverlay == null) {
            step.mOverlay = mDefaultOverlay;
        }
        if (step.mPointer == null) {
            step.mPointer = mDefaultPointer;
        }
        step.mInSequence = true;
        mSteps.add(step);
    }

    TourGuide current() {
        return mSteps.get(mIndex);
    }

    public static class SequenceBuilder {
        private final Sequence mSequence = new Sequence();
        private final List<TourGuide> mSteps = new ArrayList<>();

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            mSequence.mDefaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            mSequence.mDefaultPointer = pointer;
            return this;
        }

        /**
         * The method is ignored here, so only TourGuide.next() moves a sequence on; in TourGuide,
         * the continue method decides how a step gives way to the next one.
         */
        public SequenceBuilder setContinueMethod(ContinueMethod method) {
            return this;
        }

        public SequenceBuilder add(TourGuide step) {
            mSteps.add(step);
            return this;
        }

        public Sequence build() {
            for (TourGuide step : mSteps) {
                mSequence.add(step);
            }
            return mSequence;
        }
    }
}
