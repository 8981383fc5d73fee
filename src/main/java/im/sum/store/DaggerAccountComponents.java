/*
 * Implements AccountComponents. Builder collects an AccountModule, creating a default one if none
 * is given. The constructor wires a Provider from AccountModule_ProvideAccountFactory, and
 * provideAccount delegates to that provider.
 */
package im.sum.store;

import javax.inject.Provider;

public final class DaggerAccountComponents implements AccountComponents {
    private Provider<Account> provideAccountProvider;

    private DaggerAccountComponents(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        this.provideAccountProvider = AccountModule_ProvideAccountFactory.create(builder.accountModule);
    }

    @Override
    public Account provideAccount() {
        return provideAccountProvider.get();
    }

    public static final class Builder {
        private AccountModule accountModule;

        private Builder() {
        }

        public AccountComponents build() {
            // With no module supplied, build falls back to a fresh AccountModule.
            if (accountModule == null) {
                this.accountModule = new AccountModule();
            }
            return new DaggerAccountComponents(this);
        }

        public Builder accountModule(AccountModule accountModule) {
            // A null module is rejected at once, so an explicit null never reaches build and gets
            // silently replaced.
            if (accountModule == null) {
                throw new NullPointerException("accountModule");
            }
            this.accountModule = accountModule;
            return this;
        }
    }
}
