package common;

/** Base of the local certificate implementations. */
public abstract class AbstractCertificate implements Certificate {
}
