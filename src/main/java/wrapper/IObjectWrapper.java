package wrapper;

/** An object handed on without exposing its type. */
public interface IObjectWrapper {
}
