/*
 * Stand-in for the station host, which is not to be had here: a component of the
 * station's tree, with its property values, its actions run as doXxx methods, and
 * the host's start and stop of it and of its children.
 */
package javax.baja.sys;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.user.BPermissions;
import javax.baja.user.BUser;
import javax.baja.util.IFuture;

public class BComponent extends BValue
{
  /**
   * Only the default value is kept and the flags and facets are dropped, unlike the host's
   * Property, which keeps all three.
   */
  public static Property newProperty(int flags, Object defaultValue, BFacets facets) { return new Property(defaultValue); }
  /**
   * Only the flags are kept, unlike the host's Action, which also keeps the default argument.
   */
  public static Action newAction(int flags, BValue defaultArgument) { return new Action(flags); }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The value of the property on this component; a component-valued default (a struct)
   * is copied for each component that has the property.
   */
  public Object get(Property p)
  {
    Object v = values.get(p);
    if (v != null) return v;
    if (!(p.defaultValue instanceof BComponent)) return p.defaultValue;
    return values.computeIfAbsent(p, k -> copy((BComponent)p.defaultValue));
  }

  /**
   * Set the property, then call changed() on this component if it is running, or
   * on the running component that holds this one as a property value.
   */
  public void set(Property p, Object v, Context cx)
  {
    if (v instanceof BComponent) ((BComponent)v).parent = this;
    values.put(p, v);
    if (running) changed(p, cx);
    else if (parent != null && parent.running && parent.values.containsValue(this)) parent.changed(p, cx);
  }

  public boolean getBoolean(Property p) { return (Boolean)get(p); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, v, cx); }
  public int getInt(Property p) { return (Integer)get(p); }
  public void setInt(Property p, int v, Context cx) { set(p, v, cx); }
  public String getString(Property p) { return (String)get(p); }
  public void setString(Property p, String v, Context cx) { set(p, v, cx); }

  public void changed(Property p, Context cx) {}

  public Property getProperty(String name) { Object s = slot(name); return s instanceof Property ? (Property)s : null; }
  public Action getAction(String name) { Object s = slot(name); return s instanceof Action ? (Action)s : null; }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Run the action's doXxx method, through post() if the action is async.
   */
  public void invoke(Action a, BValue arg, Context cx)
  {
    if ((a.flags & Flags.ASYNC) != 0) post(a, arg, cx);
    else run(a);
  }

  public IFuture post(Action a, BValue arg, Context cx)
  {
    run(a);
    return null;
  }

  private void run(Action a)
  {
    String name = slotName(a);
    try
    {
      // Only a public doXxx method with no parameters is found, and the argument is dropped,
      // unlike the host, which passes it to the action's method.
      getClass().getMethod("do" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(this);
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new RuntimeException(e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Tree
////////////////////////////////////////////////////////////////

  public void add(String name, BComponent child)
  {
    if (!child.isParentLegal(this)) throw new IllegalArgumentException(name + " cannot be placed here");
    child.name = name;
    child.parent = this;
    children.put(name, child);
  }

  public BComponent get(String name) { return children.get(name); }
  public BComponent[] getChildren() { return children.values().toArray(new BComponent[0]); }
  public String getName() { return name; }
  public BComponent getParent() { return parent; }
  public boolean isParentLegal(BComponent parent) { return true; }
  public String toPathString() { return parent == null ? "" : parent.toPathString() + "/" + name; }
  /**
   * This gives the user's one set of permissions whatever the component, unlike the host, where
   * the answer depends on the component.
   */
  public BPermissions getPermissions(BUser user) { return user.getPermissions(); }

////////////////////////////////////////////////////////////////
// Life cycle
////////////////////////////////////////////////////////////////

  public void started() throws Exception {}
  public void stopped() throws Exception {}

  /**
   * The host's start of this component, then of its children.
   */
  public void start() throws Exception
  {
    running = true;
    if (this instanceof BIService)
    {
      Sys.services.add((BIService)this);
      ((BIService)this).serviceStarted();
    }
    started();
    for (BComponent c : getChildren()) c.start();
  }

  /**
   * The host's stop of the children of this component, then of it.
   */
  public void stop() throws Exception
  {
    for (BComponent c : getChildren()) c.stop();
    stopped();
    if (this instanceof BIService)
    {
      ((BIService)this).serviceStopped();
      Sys.services.remove(this);
    }
    running = false;
  }

////////////////////////////////////////////////////////////////
// Internal
////////////////////////////////////////////////////////////////

  /**
   * The slot is the value of the public static field of its name.
   */
  private Object slot(String name)
  {
    try
    {
      Field f = getClass().getField(name);
      return Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
    }
    catch (ReflectiveOperationException e)
    {
      return null;
    }
  }

  private String slotName(Object slot)
  {
    for (Field f : getClass().getFields())
      if (Modifier.isStatic(f.getModifiers()) && slot(f.getName()) == slot) return f.getName();
    throw new IllegalArgumentException("not a slot of " + getClass().getName());
  }

  private BComponent copy(BComponent struct)
  {
    try
    {
      BComponent c = struct.getClass().getConstructor().newInstance();
      c.values.putAll(struct.values);
      c.parent = this;
      return c;
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private final Map<Property, Object> values = new ConcurrentHashMap<>();
  private final Map<String, BComponent> children = new LinkedHashMap<>();
  private String name;
  private BComponent parent;
  private volatile boolean running;
}
