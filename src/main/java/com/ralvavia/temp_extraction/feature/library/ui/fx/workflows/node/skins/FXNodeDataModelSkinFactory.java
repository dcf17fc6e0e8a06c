/*
 * Builds JavaFX skins for workflow nodes and connections by looking up a skin class under a string
 * key and creating an instance of it by reflection. Node skins are looked up by the type string in
 * each node's NodeDataModel value, and connection skins by the connection's type. Keys with no
 * registered class fall back to default classes that can be changed. The registration methods
 * check up front that a class has the public constructor the reflective call will later use, so a
 * bad class fails when it is registered rather than when it is drawn. The two createSkin overrides
 * are the entry points the flow calls, and createChild and newInstance pass the node-type registry
 * and the defaults on to derived factories.
 */
package com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.skins;

import com.ralvavia.temp_extraction.feature.library.ui.fx.workflows.node.model.NodeDataModel;

import eu.mihosoft.vrl.workflow.Connection;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;
import eu.mihosoft.vrl.workflow.fx.DefaultFXConnectionSkin;
import eu.mihosoft.vrl.workflow.fx.FXConnectionSkin;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkin;
import eu.mihosoft.vrl.workflow.fx.FXFlowNodeSkinBase;
import eu.mihosoft.vrl.workflow.fx.FXSkin;
import eu.mihosoft.vrl.workflow.fx.FXSkinFactory;
import eu.mihosoft.vrl.workflow.fx.FXValueSkinFactory;
import eu.mihosoft.vrl.workflow.skin.ConnectionSkin;
import eu.mihosoft.vrl.workflow.skin.Skin;
import eu.mihosoft.vrl.workflow.skin.SkinFactory;
import eu.mihosoft.vrl.workflow.skin.VNodeSkin;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Parent;

public class FXNodeDataModelSkinFactory extends FXSkinFactory {

    /**
     * Maps a connection type to its skin class; only addSkinClassForConnectionType fills it.
     */
    private final Map<String, Class<? extends FXConnectionSkin>> connectionSkins = new HashMap<>();
    /**
     * Maps the NodeDataModel type string to a node skin class. It is not final because createChild
     * and newInstance set the new factory's field to this same map object, so types registered
     * through either factory are seen by both.
     */
    private Map<String, Class<? extends FXFlowNodeSkinBase>> valueSkins = new HashMap<>();

    private Class<? extends FXFlowNodeSkinBase> defaultNodeSkinClass = FXFlowNodeSkinBase.class;
    private Class<? extends FXConnectionSkin> defaultConnectionSkinClass = DefaultFXConnectionSkin.class;

    public FXNodeDataModelSkinFactory(Parent parent) {
        super(parent);
    }

    public FXNodeDataModelSkinFactory(Parent parent, FXSkinFactory parentFactory) {
        super(parent, parentFactory);
    }

    /**
     * The node's value object is cast to NodeDataModel, so a node holding any other value throws
     * ClassCastException here.
     */
    private FXFlowNodeSkin chooseNodeSkin(VNode n, VFlow flow) {
        FXFlowNodeSkin skin;

        // TODO: Why is node.getType not the node data model's type?
        NodeDataModel value = (NodeDataModel) n.getValueObject().getValue();
        // The "default" type goes straight to the default skin and keeps its existing title.
        // Because equals is called on the returned string, a null node type throws here.
        if (value.getNodeType().equals("default")) {
            skin = createSkinInstanceOfClass(getDefaultNodeSkin(), n, flow);
        }
        else {
            String type = value.getNodeType();
            // A node of any other type is retitled with its type string, so a "Dice" node shows
            // "Dice" whether or not a skin class is registered for it.
            n.setTitle(type);
            Class<? extends FXFlowNodeSkinBase> skinClass = valueSkins.get(type);
            // An unregistered type, for example a misspelt key, silently gets the default node
            // skin.
            if (skinClass == null) {
                skinClass = getDefaultNodeSkin();
            }
            skin = createSkinInstanceOfClass(skinClass, n, flow);
        }

        return skin;
    }

    private FXFlowNodeSkin createSkinInstanceOfClass(Class<? extends FXFlowNodeSkinBase> skinClass, VNode n, VFlow flow) {
        FXFlowNodeSkin skin = null;

        try {
            // getConstructor only finds a public constructor whose parameters are exactly
            // (FXSkinFactory, VNode, VFlow); addSkinClassForDataModel checks for the same
            // signature.
            Constructor constructor = skinClass.getConstructor(FXSkinFactory.class, VNode.class, VFlow.class);
            skin = (FXFlowNodeSkinBase) constructor.newInstance(this, n, flow);
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | InstantiationException | NoSuchMethodException ex) {
            // Any reflective failure, including an exception thrown inside the skin's constructor,
            // is logged and leaves skin null, which is returned to the flow.
            Logger.getLogger(FXValueSkinFactory.class.getName()).log(Level.SEVERE, null, ex);
        }

        return skin;
    }

    /**
     * Connection types with no registered skin use the default connection skin class.
     */
    private ConnectionSkin chooseConnectionSkin(Connection c, VFlow flow, String type) {
        String connectionType = c.getType();
        Class<? extends FXConnectionSkin> skinClass = connectionSkins.get(connectionType);
        if (skinClass == null) {
            skinClass = getDefaultConnectionSkin();
        }
        return createConnectionSkinOfClass(skinClass, c, flow, type);
    }

    private ConnectionSkin createConnectionSkinOfClass(Class<? extends FXConnectionSkin> skinClass, Connection c, VFlow flow, String type) {
        FXConnectionSkin skin = null;

        try {
            // Connection skins need a public (FXSkinFactory, Parent, Connection, VFlow, String)
            // constructor; the String receives the type argument passed into createSkin.
            Constructor constructor = skinClass.getConstructor(FXSkinFactory.class,
                    Parent.class,
                    Connection.class,
                    VFlow.class,
                    String.class);
            skin = (FXConnectionSkin) constructor.newInstance(this, getFxParent(), c, flow, type);
            // init is reached only when construction succeeded; if init throws, the exception is
            // not in the catch list and propagates.
            skin.init();
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
                | InstantiationException | NoSuchMethodException ex) {
            Logger.getLogger(FXValueSkinFactory.class.getName()).log(Level.SEVERE, null, ex);
        }

        return skin;
    }

    /**
     * Throws IllegalArgumentException when the class lacks the public (FXSkinFactory, VNode,
     * VFlow) constructor that createSkinInstanceOfClass looks up. Registering the same nodeType
     * again replaces the earlier class.
     */
    public void addSkinClassForDataModel(String nodeType, Class<? extends FXFlowNodeSkinBase> skinClass) {
        boolean notAvailable = true;

        try {
            skinClass.getConstructor(FXSkinFactory.class, VNode.class, VFlow.class);
            notAvailable = false;
        } catch (NoSuchMethodException e) {
            Logger.getLogger(FXValueSkinFactory.class.getName()).log(Level.SEVERE, null, e);
        } catch (SecurityException e) {
            Logger.getLogger(FXValueSkinFactory.class.getName()).log(Level.SEVERE, null, e);
        }

        if(notAvailable) {
            throw new IllegalArgumentException(
                    "Required constructor missing: ("
                            + FXSkinFactory.class.getSimpleName() + ", "
                            + VNode.class.getSimpleName() + ", " + VNode.class.getSimpleName() + ")");
        }

        valueSkins.put(nodeType, skinClass);
    }

    /**
     * Same up-front constructor check as for node skins, using the five-argument connection
     * signature; a repeated connectionType replaces the earlier class.
     */
    public void addSkinClassForConnectionType(String connectionType, Class<? extends FXConnectionSkin> skinClass) {
        boolean notAvailable = true;

        try {
            skinClass.getConstructor(FXSkinFactory.class, Parent.class, Connection.class, VFlow.class, String.class);
            notAvailable = false;
        } catch (SecurityException | NoSuchMethodException e) {
            Logger.getLogger(FXValueSkinFactory.class.getName()).log(Level.SEVERE, null, e);
        }

        if(notAvailable) {
            throw new IllegalArgumentException(
                    "Required constructor missing: ("
                            + FXSkinFactory.class.getSimpleName() + ", "
                            + Parent.class.getSimpleName() + ", "
                            + VFlow.class.getSimpleName() +", "
                            + String.class + ")");
        }
        connectionSkins.put(connectionType, skinClass);
    }

    @Override
    public VNodeSkin createSkin(VNode n, VFlow flow) {
        return chooseNodeSkin(n, flow);
    }

    @Override
    public ConnectionSkin createSkin(Connection c, VFlow flow, String type) {
        return chooseConnectionSkin(c, flow, type);
    }

    /**
     * The child factory uses the parent skin's content node as its JavaFX parent, so the parent
     * skin must be an FXSkin. It gets the same node-type map object and copies of the current
     * default classes.
     */
    @Override
    public SkinFactory<FXConnectionSkin, FXFlowNodeSkin> createChild(Skin parent) {
        FXNodeDataModelSkinFactory result
                = new FXNodeDataModelSkinFactory(((FXSkin) parent).getContentNode(), this);
        result.valueSkins = valueSkins;
        result.defaultNodeSkinClass = defaultNodeSkinClass;
        result.defaultConnectionSkinClass = defaultConnectionSkinClass;

        return result;
    }

    @Override
    public FXNodeDataModelSkinFactory newInstance(Parent parent, FXSkinFactory parentFactory) {
        FXNodeDataModelSkinFactory result
                = new FXNodeDataModelSkinFactory(parent, parentFactory);
        result.valueSkins = valueSkins;
        result.defaultNodeSkinClass = defaultNodeSkinClass;
        result.defaultConnectionSkinClass = defaultConnectionSkinClass;

        return result;
    }

    public Class<? extends FXFlowNodeSkinBase> getDefaultNodeSkin() {
        return defaultNodeSkinClass;
    }

    /**
     * Null is rejected, so the fallback in chooseNodeSkin always has a class to create.
     */
    public void setDefaultNodeSkin(Class<? extends FXFlowNodeSkinBase> defaultNodeSkin) {
        Objects.requireNonNull(defaultNodeSkin);
        this.defaultNodeSkinClass = defaultNodeSkin;
    }

    public Class<? extends FXConnectionSkin> getDefaultConnectionSkin() {
        return defaultConnectionSkinClass;
    }

    /**
     * Null is rejected, so chooseConnectionSkin always has a fallback class.
     */
    public void setDefaultConnectionSkin(Class<? extends FXConnectionSkin> defaultConnectionSkin) {
        Objects.requireNonNull(defaultConnectionSkin);
        this.defaultConnectionSkinClass = defaultConnectionSkin;
    }
}
