/*
 * Declares a credential store type that adds no members to BaseStore.
 */
package app.auth.api;

import app.store.BaseStore;

public interface CredentialStore extends BaseStore {
}
