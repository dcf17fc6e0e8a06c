package com.evrenix.jfx.node.modal;

import javafx.scene.Node;

/**
 * A layer that shows one modal node at a time above other content.
 */
public interface ModalLayer
{
    void pokeModal(Node content);

    void clearModal();
}
