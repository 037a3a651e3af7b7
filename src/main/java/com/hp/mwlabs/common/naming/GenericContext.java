/*
 * An in-memory JNDI naming context whose name-to-object map lives in a GenericBindings object that
 * several GenericContext instances can share. Each context registers itself with its bindings when
 * built and unregisters on close, and the last context to close clears them. Single-component
 * names act directly on the bindings, locked on that object. Longer names are resolved by looking
 * up a prefix as a Context and delegating the rest to it. String overloads parse with this
 * context's name parser and defer to the Name overloads, and the protected factory methods let
 * subclasses swap the bindings, environment, parser and child contexts.
 */
package com.hp.mwlabs.common.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

public class GenericContext implements javax.naming.Context {
	/**
	 * Shared name-to-object store; close sets it to null, so methods that use it after close rely
	 * on checkClosed throwing first.
	 */
	private GenericBindings m_bindings;
	/**
	 * The constructor clones any non-null table it is given, so each context owns its own table,
	 * even one created from another context's live table.
	 */
	private Hashtable m_environment;
	private NameParser m_nameParser;
	private boolean m_closed;

	/**
	 * Bindings are settled and this context is added to them before the environment and parser
	 * exist; the registration is what close later counts down. The factory methods are called from
	 * here, so subclass overrides run before the subclass constructor body.
	 */
	protected GenericContext(String contextName, GenericBindings bindings,
							 Hashtable environment)
						throws NamingException {
		if (bindings != null) {
			m_bindings = bindings;
		}
		else {
			m_bindings = createBindings(contextName);
		}

		m_bindings.addContext(this);

		if (environment != null) {
			m_environment = (java.util.Hashtable)environment.clone();
		}
		else {
			m_environment = createEnvironment();
		}

		m_nameParser = createNameParser();
		m_closed = false;
    }

	/**
	 * Gets fresh bindings from createBindings, named contextName.
	 */
	public GenericContext(String contextName, Hashtable environment) throws NamingException {
		this(contextName, null, environment);
	}

	/**
	 * Joins existing bindings; if bindings is null, createBindings(null) is used instead.
	 */
	public GenericContext(GenericBindings bindings, Hashtable environment) throws NamingException {
		this(null, bindings, environment);
	}

    /**
     * Closing during garbage collection still lowers the bindings' context count if the caller
     * never closed; close does nothing when already closed.
     */
    protected void finalize() throws java.lang.Throwable {
        try {
			close();
        }
        finally {
            super.finalize();
        }
    }

    protected GenericBindings createBindings(String contextName) {
		return new GenericBindings(contextName);
	}

	protected Hashtable createEnvironment() {
		return new Hashtable();
	}

	protected NameParser createNameParser() {
		return new GenericNameParser();
	}

	/**
	 * Used by createSubcontext with null bindings, giving the child its own store, and by lookup
	 * of an empty name with this context's shared bindings.
	 */
	protected Context createContext(String contextName, GenericBindings bindings,
					Hashtable environment) throws NamingException {
		return new GenericContext(contextName, bindings, environment);
	}

	protected GenericBindings getBindings() {
		return m_bindings;
	}

	/**
	 * Pass true for tables handed to callers; false returns the live table, used for child
	 * creation and toString.
	 */
	protected Hashtable getEnvironment(boolean clone) {
		java.util.Hashtable environment;

		if (clone) {
			environment = (java.util.Hashtable)m_environment.clone();
		}
		else {
			environment = m_environment;
		}
		return environment;
	}

	protected NameParser getNameParser() {
		return m_nameParser;
	}

	protected boolean isClosed() {
		return m_closed;
	}

	protected void checkClosed() throws NamingException {
		if (m_closed) {
			throw new NamingException("This context is closed");
		}
	}

	/**
	 * Returns the previous value, or null if the property was unset; a null property or value
	 * throws IllegalArgumentException instead of reaching Hashtable.put, which rejects nulls.
	 */
	public Object addToEnvironment(String property, Object value) throws NamingException {
		checkClosed();

		Object oldValue = null;

		if (property != null) {
			if (value != null) {
				oldValue = m_environment.put(property, value);
			}
			else {
				throw new IllegalArgumentException("The specified value is null");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return oldValue;
	}

	public void bind(Name name, Object obj) throws NamingException {
		bindImpl(name, obj);
	}

	/**
	 * Kept apart from the public bind so createSubcontext and recursion into GenericContext
	 * children reach this logic directly. Example: for components [a,b,c], [a,b] is looked up as a
	 * Context and that child binds [c].
	 */
	protected void bindImpl(Name name, Object obj) throws NamingException {
		checkClosed();

		if (name != null) {
			int nameSize = name.size();

			if (nameSize > 0) {
				if (nameSize == 1) {
					GenericBindings bindings = getBindings();

					// The duplicate check and the bind run under one lock on the bindings, so two
					// threads cannot both bind the same new name.
					synchronized (bindings) {
						if (bindings.contains(name)) {
							throw new NameAlreadyBoundException(
								"The name '" + name + "' is already bound");
						}

						bindings.bind(name, obj);
					}
				}
				else {
					Context context = null;

					try {
						// Not-found and non-Context results both become null here, so the caller
						// always sees NotContextException for a bad prefix.
						context = (javax.naming.Context)lookup(name.getPrefix(nameSize - 1));
					}
					catch (javax.naming.NameNotFoundException ex) {
					}
					catch (java.lang.ClassCastException ex) {
					}

					if (context == null) {
						throw new NotContextException("No context bound to the name '" +
							  name.getPrefix(nameSize - 1) + "'");
					}

					if (context instanceof GenericContext) {
						((GenericContext)context).bindImpl(name.getSuffix(nameSize - 1), obj);
					}
					else {
						context.bind(name.getSuffix(nameSize - 1), obj);
					}
				}
			}
			else {
				throw new IllegalArgumentException("The specified name is empty");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}
	}

	public void bind(String name, Object obj) throws NamingException {
		bind(getNameParser().parse(name), obj);
	}

	/**
	 * Does not call checkClosed, so a repeated close is a no-op. The lock makes removal and the
	 * count check atomic with other contexts that use the same bindings.
	 */
	public void close() throws NamingException {
		if (!m_closed) {
			synchronized (m_bindings) {
				m_closed = true;
				m_bindings.removeContext(this);

				// the bindings are shared; clear them once the last context using them is closed
				if (m_bindings.getContextCount() == 0) {
					m_bindings.clear();
				}
			}

			// After this, getBindings returns null for this context.
			m_bindings = null;
		}
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		checkClosed();

		if (name != null) {
			if (prefix != null) {
				Name result;

				// The prefix is cloned so the caller's Name is unchanged; prefix [a,b] with name
				// [c] gives [a,b,c].
				result = (Name)prefix.clone();
				result.addAll(name);
				return result;
			}
			else {
				throw new IllegalArgumentException("The specified prefix is null");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}
	}

	public String composeName(String name, String prefix) throws NamingException {
		return composeName(getNameParser().parse(name),
			getNameParser().parse(prefix)).toString();
    }

	/**
	 * For one component the child gets its own bindings named after the component, then is bound
	 * here. bindImpl re-locks the bindings already held, which Java monitors allow, and its
	 * duplicate check repeats the one above. Longer names hand the last component to the parent
	 * context.
	 */
	public Context createSubcontext(Name name) throws NamingException{
		checkClosed();

		Context result;

		if (name != null) {
			int nameSize = name.size();

			if (nameSize > 0) {
				if (nameSize == 1) {
					GenericBindings bindings = getBindings();

					synchronized (bindings) {
						if (bindings.contains(name)) {
							throw new NameAlreadyBoundException(
								"The name '" + name + "' is already bound");
						}

						result = createContext(name.toString(),
											   null,
											   getEnvironment(false));
						bindImpl(name, result);
					}
				}
				else {
					try {
						result = (javax.naming.Context)lookup(name.getPrefix(nameSize - 1));
					}
					catch (javax.naming.NameNotFoundException ex) {
						result = null;
					}
					catch (java.lang.ClassCastException ex) {
						result = null;
					}

					if (result == null) {
						throw new NotContextException("No context bound to the name '" +
							  name.getPrefix(nameSize - 1) + "'");
					}

					result = result.createSubcontext(name.getSuffix(nameSize - 1));
				}
			}
			else {
				throw new IllegalArgumentException("The specified name is empty");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	public Context createSubcontext(String name) throws NamingException{
		return createSubcontext(getNameParser().parse(name));
	}

	/**
	 * For one component, a name not bound to a context is left alone without error, and a
	 * non-GenericContext context is rejected. The child is closed before being unbound, so its own
	 * bindings are cleared once nothing else uses them.
	 */
	public void destroySubcontext(Name name) throws NamingException{
		checkClosed();

		if (name != null) {
			int nameSize = name.size();

			if (nameSize > 0) {
				Context subcontext;

				if (nameSize == 1) {
					GenericBindings bindings = getBindings();

					synchronized (bindings) {
						if (bindings.isContext(name)) {
							subcontext = (Context)bindings.lookup(name);

							if (subcontext instanceof GenericContext) {
								subcontext.close();
								unbind(name);
							}
							else {
								throw new NotContextException(
									"The context at '" + name + "' " +
									"is not a subcontext");
							}
						}
					}
				}
				else {
					try {
						subcontext = (Context)lookup(name.getPrefix(nameSize - 1));
					}
					catch (javax.naming.NameNotFoundException ex) {
						subcontext = null;
					}
					catch (java.lang.ClassCastException ex) {
						subcontext = null;
					}

					if (subcontext == null) {
						throw new NotContextException("No context bound to the name '" +
							  name.getPrefix(nameSize - 1) + "'");
					}

					subcontext.destroySubcontext(name.getSuffix(nameSize - 1));
				}
			}
			else {
				throw new IllegalArgumentException("The specified name is empty");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}
	}

	public void destroySubcontext(String name) throws NamingException{
		destroySubcontext(getNameParser().parse(name));
	}

	public java.util.Hashtable getEnvironment() throws NamingException{
		checkClosed();

		return getEnvironment(true);
	}

	/**
	 * Contexts sharing one bindings object all report the same name.
	 */
	public String getNameInNamespace() throws NamingException{
		checkClosed();

		return getBindings().getName();
	}

	/**
	 * An empty name returns this context's parser. Otherwise the whole name must resolve to a
	 * Context, which is then asked with name.getSuffix(nameSize), an empty name, so it returns its
	 * own parser. Example: [a,b] looks up a/b, then calls getNameParser on an empty name.
	 */
	public NameParser getNameParser(Name name) throws NamingException{
		checkClosed();

		NameParser result;

		if (name != null) {
			int nameSize = name.size();

			if (nameSize == 0) {
				result = getNameParser();
			}
			else {
				Context context;

				try {
					context = (javax.naming.Context)lookup(name);
				}
				catch (javax.naming.NameNotFoundException ex) {
					context = null;
				}
				catch (java.lang.ClassCastException ex) {
					context = null;
				}

				if (context == null) {
					throw new NotContextException("No context bound to the name '" +
						  name + "'");
				}

				result = context.getNameParser(name.getSuffix(nameSize));
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	public NameParser getNameParser(String name) throws NamingException{
		return getNameParser(getNameParser().parse(name));
	}

	/**
	 * Same resolution as getNameParser(Name): an empty name lists this context's own bindings,
	 * otherwise the resolved context lists itself through an empty suffix.
	 */
	public NamingEnumeration list(Name name) throws NamingException{
		checkClosed();

		NamingEnumeration result;

		if (name != null) {
			int nameSize = name.size();

			if (nameSize == 0) {
				result = getBindings().list();
			}
			else {
				Context context;

				try {
					context = (javax.naming.Context)lookup(name);
				}
				catch (javax.naming.NameNotFoundException ex) {
					context = null;
				}
				catch (java.lang.ClassCastException ex) {
					context = null;
				}

				if (context == null) {
					throw new NotContextException("No context bound to the name '" +
						  name + "'");
				}

				result = context.list(name.getSuffix(nameSize));
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	public NamingEnumeration list(String name) throws NamingException{
		return list(getNameParser().parse(name));
	}

	public NamingEnumeration listBindings(Name name) throws NamingException{
		checkClosed();

		NamingEnumeration result;

		if (name != null) {
			int nameSize = name.size();

			if (nameSize == 0) {
				result = getBindings().listBindings();
			}
			else {
				javax.naming.Context context;

				try {
					context = (javax.naming.Context)lookup(name);
				}
				catch (javax.naming.NameNotFoundException ex) {
					context = null;
				}
				catch (java.lang.ClassCastException ex) {
					context = null;
				}

				if (context == null) {
					throw new NotContextException("No context bound to the name '" +
						  name + "'");
				}

				result = context.listBindings(name.getSuffix(nameSize));
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	public NamingEnumeration listBindings(String name) throws NamingException{
		// Uses the field directly; this matches getNameParser() unless a subclass overrides that
		// method.
		return listBindings(m_nameParser.parse(name));
	}

	/**
	 * Unlike the other operations, this splits off the first component, not the last, and recurses
	 * into the child while holding this context's bindings lock. Example: for [a,b,c], a must be
	 * bound to a context, which then looks up [b,c].
	 */
	public Object lookup(Name name) throws NamingException{
		checkClosed();

		Object result;

		if (name != null) {
			if (name.isEmpty()) {
				// an empty name yields a new context sharing this context's bindings
				result = createContext(null, getBindings(), m_environment);
			}
			else {
				GenericBindings bindings = getBindings();

				if (name.size() == 1) {
					synchronized (bindings) {
						if (!bindings.contains(name)) {
							throw new NameNotFoundException("The name '" + name + "' was not found");
						}

						result = bindings.lookup(name);
					}
				}
				else {
					synchronized (bindings) {
						if (bindings.isContext(name.getPrefix(1))) {
							javax.naming.Context context = (javax.naming.Context)bindings.lookup(name.getPrefix(1));
							result = context.lookup(name.getSuffix(1));
						}
						else {
							throw new NotContextException(
								"No context bound to the name '" +
								name.getPrefix(1) + "'");
						}
					}
				}
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	public Object lookup(String name) throws NamingException{
		return lookup(getNameParser().parse(name));
	}

	/**
	 * Links get no special handling; both overloads are plain lookups.
	 */
	public Object lookupLink(Name name) throws NamingException{
		return lookup(name);
	}

	public Object lookupLink(String name) throws NamingException{
		return lookup(name);
	}

	/**
	 * For one component this calls bind on the bindings directly, without the contains check that
	 * bindImpl performs.
	 */
	public void rebind(Name name, Object obj) throws NamingException{
		checkClosed();

		if (name != null) {
			int nameSize = name.size();

			if (nameSize > 0) {
				if (nameSize == 1) {
					getBindings().bind(name, obj);
				}
				else {
					Context context;

					try {
						context = (javax.naming.Context)lookup(name.getPrefix(nameSize - 1));
					}
					catch (javax.naming.NameNotFoundException ex) {
						context = null;
					}
					catch (java.lang.ClassCastException ex) {
						context = null;
					}

					if (context == null) {
						throw new NotContextException("No context bound to the name '" +
							  name.getPrefix(nameSize - 1) + "'");
					}

					context.rebind(name.getSuffix(nameSize - 1), obj);
				}
			}
			else {
				throw new IllegalArgumentException("The specified name is empty");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}
	}

	public void rebind(String name, Object obj) throws NamingException{
		rebind(getNameParser().parse(name), obj);
	}

	/**
	 * Returns the removed value, or null if the property was absent.
	 */
	public Object removeFromEnvironment(String property) throws NamingException{
		checkClosed();

		Object result;

		if (property != null) {
			result = m_environment.get(property);
			m_environment.remove(property);
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}

		return result;
	}

	/**
	 * Binding under the new name comes before unbinding the old one, so a
	 * NameAlreadyBoundException on newName leaves the original binding in place. If unbind then
	 * fails, the object stays bound under both names.
	 */
	public void rename(Name oldName, Name newName) throws NamingException{
		Object obj;

		obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	public void rename(String oldName, String newName) throws NamingException{
		rename(getNameParser().parse(oldName), getNameParser().parse(newName));
	}

	/**
	 * Single-component names go straight to the bindings.
	 */
	public void unbind(Name name) throws NamingException{
		checkClosed();

		if (name != null) {
			int nameSize = name.size();

			if (nameSize > 0) {
				if (nameSize == 1) {
					getBindings().unbind(name);
				}
				else {
					Context context;

					try {
						context = (javax.naming.Context)lookup(name.getPrefix(nameSize - 1));
					}
					catch (NameNotFoundException ex) {
						context = null;
					}
					catch (java.lang.ClassCastException ex) {
						context = null;
					}

					if (context == null) {
						throw new NotContextException("No context bound to the name '" +
							  name.getPrefix(nameSize - 1) + "'");
					}

					context.unbind(name.getSuffix(nameSize - 1));
				}
			}
			else {
				throw new IllegalArgumentException("The specified name is empty");
			}
		}
		else {
			throw new IllegalArgumentException("The specified name is null");
		}
	}

	public void unbind(String name) throws NamingException{
		unbind(getNameParser().parse(name));
	}

	/**
	 * Uses the getters without checkClosed, so it works after close and then shows bindings as
	 * null.
	 */
	public String toString() {
		return (getClass().getName() + "[" +
			"bindings=" + getBindings() + ",  " +
			"environment=" + getEnvironment(false) + ", " +
			"closed=" + isClosed() + "]");
    }

}
