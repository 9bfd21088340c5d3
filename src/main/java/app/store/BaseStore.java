package app.store;

/**
 * The common type of the app's stores of secrets (CredentialStore extends it).
 */
public interface BaseStore {
}
