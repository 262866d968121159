/*
 * Holds which push backend the factory should try first; it defaults to Google Play Services and
 * can be changed through the nested Builder.
 */
package re.notifica.service;

public class ServiceManagerPolicy {

    public static final int PREFER_GMS = 0x1;
    public static final int PREFER_HMS = 0x2;

    public static final ServiceManagerPolicy DEFAULT = new ServiceManagerPolicy();

    private int mPreference;

    public ServiceManagerPolicy() {
        mPreference = PREFER_GMS;
    }

    public int getPreference() {
        return mPreference;
    }

    public static class Builder {

        ServiceManagerPolicy mPolicy;

        public Builder() {
            mPolicy = new ServiceManagerPolicy();
        }

        public Builder setPreferGms() {
            mPolicy.mPreference = PREFER_GMS;
            return this;
        }

        public Builder setPreferHms() {
            mPolicy.mPreference = PREFER_HMS;
            return this;
        }

        /**
         * Returns the same instance the setters changed, so a setter called after build also
         * changes that policy.
         */
        public ServiceManagerPolicy build() {
            return mPolicy;
        }
    }
}
