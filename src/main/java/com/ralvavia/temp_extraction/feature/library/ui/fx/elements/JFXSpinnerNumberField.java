/*
 * A numeric spinner control: an HBox that holds a JFXNumberField next to a vertical box with up
 * and down icon buttons. The Up/Down keys, mouse scrolling and the two buttons all call increment
 * or decrement. These add or subtract the current step width from the field's number and write the
 * result back only if it stays within the bound for that direction. The button sizes are bound to
 * the field's height, so the two buttons together fill its height. The bounds default to the full
 * double range and can be changed at any time.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.elements;

import com.calsatro.d20.JFXLAF;

import java.text.NumberFormat;

import javafx.beans.binding.NumberBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class JFXSpinnerNumberField extends HBox
{
	public static final String ARROW = "NumberSpinnerArrow";
	public static final String NUMBER_FIELD = "NumberField";
	public static final String NUMBER_SPINNER = "NumberSpinner";
	public static final String SPINNER_BUTTON_UP = "SpinnerButtonUp";
	public static final String SPINNER_BUTTON_DOWN = "SpinnerButtonDown";
	private final String BUTTONS_BOX = "ButtonsBox";
	private final double ARROW_SIZE = 4.0;
	
	private final Button incrementButton;
	private final Button decrementButton;
	private final NumberBinding buttonHeight;
	private final NumberBinding spacing;
	
	private JFXNumberField JFXNumberField;
	private ObjectProperty<Double> stepWitdhProperty = new SimpleObjectProperty<>();
	
	/**
	 * Starts at the most negative finite double. Double.MIN_VALUE would be the smallest positive
	 * value, not the lowest one.
	 */
	private Double minNumber = -Double.MAX_VALUE;
	private Double maxNumber = Double.MAX_VALUE;
	
	public JFXSpinnerNumberField()
	{
		this(0d, 1d);
	}
	
	public JFXSpinnerNumberField(final Double value, final Double stepWidth)
	{
		this(value, stepWidth, NumberFormat.getInstance());
	}
	
	public JFXSpinnerNumberField(final Double value, final Double stepWidth, final NumberFormat nf)
	{
		this.setId(NUMBER_SPINNER);
		
		stepWitdhProperty.set(stepWidth);
		JFXNumberField = new JFXNumberField(value, nf);
		
		JFXLAF.NumberField.styleExisting(JFXNumberField, "default");
		
		JFXNumberField.setId(NUMBER_FIELD);
		
		//increment/decrement on key is not default behaviour of the text field
		//this class handles UP/DOWN key presses
		// uses key events filter to consume events, block them from firing on the text field
		JFXNumberField.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>()
		{
			// Arrow-key steps are consumed after the step. Other keys pass through to the text
			// field unchanged.
			@Override
			public void handle(KeyEvent keyEvent)
			{
				if(keyEvent.getCode() == KeyCode.DOWN)
				{
					decrement();
					keyEvent.consume();
				}
				
				if(keyEvent.getCode() == KeyCode.UP)
				{
					increment();
					keyEvent.consume();
				}
			}
		});
		
		//Modifies the value on scroll if field is hovered
		JFXNumberField.setOnScroll(event ->
		{
			double deltaY = event.getDeltaY();
			// A deltaY of exactly zero falls into the else branch and counts as an increment.
			if(deltaY < 0)
			{
				decrement();
				event.consume();
			}
			else
			{
				increment();
				event.consume();
			}
		});
		
		// buttonHeight is (h - 3) / 2, and spacing is h - 2 - (h - 3), which is always 1. For a
		// field height of 25, the buttons are 11 high and the spacing is 1.
		buttonHeight = JFXNumberField.heightProperty().subtract(3).divide(2);
		spacing = JFXNumberField.heightProperty().subtract(2).subtract(buttonHeight.multiply(2));
		VBox buttons = new VBox();
		buttons.setId(BUTTONS_BOX);
		
		incrementButton = JFXLAF.Bttn.icon("arrow-north");
		incrementButton.setId(SPINNER_BUTTON_UP);
		incrementButton.prefWidthProperty().bind(JFXNumberField.heightProperty());
		incrementButton.minWidthProperty().bind(JFXNumberField.heightProperty());
		// The up button takes the one extra pixel of spacing. With h = 25 it is 12 high and the
		// down button is 11, so together they fill h - 2 = 23.
		incrementButton.maxHeightProperty().bind(buttonHeight.add(spacing));
		incrementButton.prefHeightProperty().bind(buttonHeight.add(spacing));
		incrementButton.minHeightProperty().bind(buttonHeight.add(spacing));
		incrementButton.setFocusTraversable(false); //stops button focus on event
		incrementButton.setOnAction(event ->
		{
			increment();
			event.consume();
		});
		
		decrementButton = JFXLAF.Bttn.icon("arrow-south");
		decrementButton.setId(SPINNER_BUTTON_DOWN);
		decrementButton.prefWidthProperty().bind(JFXNumberField.heightProperty());
		decrementButton.minWidthProperty().bind(JFXNumberField.heightProperty());
		decrementButton.maxHeightProperty().bind(buttonHeight);
		decrementButton.prefHeightProperty().bind(buttonHeight);
		decrementButton.minHeightProperty().bind(buttonHeight);
		decrementButton.setFocusTraversable(false);
		decrementButton.setOnAction(event ->
		{
			decrement();
			event.consume();
		});
		
		buttons.getChildren().addAll(incrementButton, decrementButton);
		this.getChildren().addAll(JFXNumberField, buttons);
	}
	
	private void increment()
	{
		Double value = JFXNumberField.getNumber();
		
		value += stepWitdhProperty.get();
		
		// A step past the bound is dropped, not clamped. For example, with value 9.5, step 1 and
		// max 10, the sum 10.5 is rejected and the value stays 9.5.
		if(value <= maxNumber)
			JFXNumberField.setNumber(value);
	}

	private void decrement()
	{
		Double value = JFXNumberField.getNumber();
		
		value -= stepWitdhProperty.get();
		
		// Only the minimum is checked here. A value already above the maximum can still step down.
		if(value >= minNumber)
			JFXNumberField.setNumber(value);
	}
	
	public ObjectProperty<Double> numberProperty()
	{
		return JFXNumberField.numberProperty();
	}
	
	public final Double getDoubleNumber()
	{
		return JFXNumberField.getNumber();
	}
	
	public final Integer getIntegerNumber()
	{
		// intValue truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return JFXNumberField.getNumber().intValue();
	}
	
	public final void setNumber(final Double value)
	{
		// This writes directly to the field with no min/max check. The bounds only limit steps.
		JFXNumberField.setNumber(value);
	}
	
	public final void setNumber(final Integer value)
	{
		JFXNumberField.setNumber(new Double(value));
	}
	
	public void setMinimalValue(final Double minNumber)
	{
		// Changing a bound does not adjust the current value. It only affects later decrement
		// steps.
		this.minNumber = minNumber;
	}
	
	public void setMinimalValue(final Integer minNumber)
	{
		this.minNumber = new Double(minNumber);
	}
	
	public void setMaximalValue(final Double maxNumber)
	{
		this.maxNumber = maxNumber;
	}
	
	public void setMaximalValue(final Integer maxNumber)
	{
		this.maxNumber = new Double(maxNumber);
	}
}
