package br.com.alviro.recognition.recognition.baseMvp;

/**
 * Marker for the views that a {@link BasePresenter} drives.
 */
public interface BaseView {
}
