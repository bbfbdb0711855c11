/*
 * View contract whose setPresenter takes any object, which each implementation casts.
 */
package base;

/**
 * A view of the presenter pattern; the presenter is handed over untyped and cast by the view.
 */
public interface BaseView {

    void setPresenter(Object presenter);
}
