/*
 * Wraps a billing product manager for the UI layer, exposing its lifecycle observer and its update
 * stream as LiveData, with a factory that supplies the manager. The view model keeps no state
 * beyond the manager, so each getter reads straight through to it.
 */
package ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.zenteren.play.BillingProductManager;

import java.util.Objects;

public final class PurchasesViewModel extends ViewModel {
    public static final Companion Companion = new Companion();
    private final BillingProductManager repository;
    private static final String TAG = "TutorKit" + ":" + BillingViewModel.class.getSimpleName();

    public PurchasesViewModel(BillingProductManager repository) {
        super();

        Objects.requireNonNull(repository, "repository");

        this.repository = repository;
    }

    public final LifecycleObserver getBillingState() {
        return this.repository.getLifecycleObserver();
    }

    public final LiveData getProductsLiveData() {
        // Each call wraps the flow in a new LiveData that collects only while it has active
        // observers; separate calls give separate collections.
        return FlowLiveDataConversions.asLiveData(this.repository.getUpdates());
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final class PurchasesViewModelFactory implements ViewModelProvider.Factory {
        private final BillingProductManager repository;

        public PurchasesViewModelFactory(BillingProductManager billingRepository) {
            super();
            Objects.requireNonNull(billingRepository, "billingRepository");
            this.repository = billingRepository;
        }

        @Override
        public ViewModel create(Class modelClass) {
            Objects.requireNonNull(modelClass, "modelClass");

            // Accepts PurchasesViewModel or any supertype such as ViewModel, and throws for
            // unrelated classes.
            if (!modelClass.isAssignableFrom(PurchasesViewModel.class)) {
                throw new IllegalArgumentException("Unknown ViewModel class");
            }
            return new PurchasesViewModel(this.repository);
        }

        @Override
        public ViewModel create(Class modelClass, CreationExtras extras) {
            // Forwards to the interface default, which calls the one-argument create.
            return ViewModelProvider.Factory.super.create(modelClass, extras);
        }
    }

}
