/*
 * Serializable bean for a card number and name, plus a public isCheck flag, false by default, set
 * directly rather than through accessors.
 */
package com.mivovik.handmachine.model;

import java.io.Serializable;

public class CardModel extends BaseModel implements Serializable {

    private String card;
    private String name;

    public boolean isCheck = false;

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
