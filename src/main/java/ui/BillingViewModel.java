/*
 * Provides a ViewModel that holds a non-null billing product manager, plus a factory that builds
 * it for ViewModelProvider. The factory keeps the manager it was given and passes that same
 * reference to each view model it creates.
 */
package ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.zenteren.play.BillingProductManager;

import java.util.Objects;

public final class BillingViewModel extends ViewModel {

    public static final Companion Companion = new Companion();
    private final BillingProductManager repository;
    private static final String TAG = BillingViewModel.class.getSimpleName();

    public BillingViewModel(BillingProductManager repository) {
        super();

        Objects.requireNonNull(repository, "repository");

        this.repository = repository;
    }

    // MARK: - Companion

    public static final class Companion {
        private Companion() {
        }
    }

    // MARK: - BillingViewModelFactory

    public static final class BillingViewModelFactory implements ViewModelProvider.Factory {
        private final BillingProductManager repository;

        public BillingViewModelFactory(BillingProductManager billingRepository) {
            super();
            Objects.requireNonNull(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public ViewModel create(Class modelClass) {
            Objects.requireNonNull(modelClass, "modelClass");

            // The test accepts BillingViewModel and any of its supertypes, so a request for
            // ViewModel.class also gets a BillingViewModel; unrelated classes throw.
            if (!modelClass.isAssignableFrom(BillingViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            }
            return new BillingViewModel(this.repository);
        }

        @Override
        public ViewModel create(Class modelClass, CreationExtras extras) {
            // Delegates to the interface default, which ignores the extras and calls the
            // one-argument create.
            return ViewModelProvider.Factory.super.create(modelClass, extras);
        }
    }

}
