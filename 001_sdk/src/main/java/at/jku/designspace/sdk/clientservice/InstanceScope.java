/*
 * Serves artifacts for one named workspace (the scope) on top of an origin instance service, which
 * handles most calls, and keeps artifact wrappers in a map of weak references. get(id) maps the
 * external id to a Designspace instance through IdCache. A live cached wrapper is returned when
 * the instance is marked fullyFetched; otherwise origin makes a server request and the result is
 * wrapped. Wrappers are built by reflection from a wrapper class. The constructor registers a
 * DesignspaceChangeManager on the origin workspace, and that manager reads this scope's cache to
 * turn deltas into artifacts for subscribers.
 */
package at.jku.designspace.sdk.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;

import at.jku.designspace.sdk.clientservice.exceptions.NotFoundException;
import at.jku.designspace.sdk.clientservice.exceptions.TimeOutException;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.idcache.IdCache;
import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The InstanceScope is a workspace on the instance level.
 */
public class InstanceScope<T extends IArtifact> implements IInstanceService<T> {

    /**
     * Wrapper class used by get(id); createCorrectArtifact needs it to have a public constructor
     * taking (Instance) or (Instance, IInstanceService).
     */
    private final Class<T> type;
    private final String scopeId;
    private final IInstanceService origin;
    private final IdCache idCache;
    /**
     * Keys are artifact identifier ids. Values are weak references, so a wrapper can be garbage
     * collected, and a cleared reference reads as a miss. Entries are never removed here.
     */
    private final Map<String, WeakReference<Object>> cache = new HashMap<>();
    private final Workspace workspace;
    private final DesignspaceChangeManager designspaceChangeManager;

    public InstanceScope(final User user, final String scopeId, final IInstanceService origin, final Class<T> type) {
        // A workspace whose name equals scopeId is reused; otherwise a new one is created from
        // origin's workspace.
        Optional<Workspace> existingWorkspace = DesignSpace.allWorkspaces(user).stream().filter(workspace -> workspace.name().equals(scopeId)).findAny();
        if (!existingWorkspace.isPresent()) {
            this.workspace = DesignSpace.createWorkspace(scopeId, origin.getWorkspace(), user, null, true, false);
        } else {
            this.workspace = existingWorkspace.get();
            DesignSpace.connectToWorkspace(workspace);
        }
        this.type = type;
        this.origin = origin;
        this.scopeId = scopeId;
        // Maps external ids to Designspace Ids in this scope's workspace for the origin's service
        // type; searchInstanceInCache depends on it.
        this.idCache = new IdCache(this.workspace, origin.getServiceType());
        this.designspaceChangeManager = new DesignspaceChangeManager(this);
        // The listener is attached to origin's workspace, not this.workspace. The manager is built
        // last because it reads this scope's id and cache when it is notified.
        this.origin.getWorkspace().addListener(this.designspaceChangeManager);
        this.origin.getWorkspace().concludeTransaction();
    }

    public String getScopeId() {
        return scopeId;
    }

    @Override
    public boolean provides(String type) {
        return this.origin.provides(type);
    }

    @Override
    public Optional<T> get(String id, String workflowId) {
        return this.origin.get(id, workflowId);
    }

    @Override
    public Optional<T> get(String id) {
        // The default WeakReference(null) makes a missing key and a collected wrapper both yield
        // null.
        Object cached = this.cache.getOrDefault(id, new WeakReference<>(null)).get();
        Instance existingInstance;
        if (cached == null) {
            existingInstance = searchInstanceInCache(id);
            if (existingInstance != null) {
                // The instance must carry a non-null Boolean fullyFetched value; a null would
                // throw NullPointerException when it is unboxed on the next line.
                Boolean fullyFetched = (Boolean) existingInstance.property("fullyFetched").get();
                if (fullyFetched) {
                    // The new wrapper is cached under its own identifier id, so later get(id)
                    // calls hit it only when that id equals the requested one.
                    T artifact = (T) createCorrectArtifact(existingInstance, this.type);
                    this.cache.put(artifact.getArtifactIdentifier().getId(), new WeakReference<>(artifact));
                    return Optional.of(artifact);
                } else {
                    // The instance exists but is only partly loaded, so a server request completes
                    // it; NotFoundException and TimeOutException are logged and turned into an
                    // empty result.
                    try {
                        return this.getArtifactWithServerRequest(id, this.origin.getServiceType());
                    } catch (NotFoundException e) {
                        Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                        return Optional.empty();
                    } catch (TimeOutException e) {
                        Workspace.logger.error("ARTIFACT-CLIENT:: The Designspace took to long to respond!");
                        return Optional.empty();
                    }
                }
            } else {
                // IdCache knows no instance for id, so only the server can supply it.
                try {
                    return this.getArtifactWithServerRequest(id, this.origin.getServiceType());
                } catch (NotFoundException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                    return Optional.empty();
                } catch (TimeOutException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT:: The Designspace took to long to respond!");
                    return Optional.empty();
                }
            }
        } else {
            // A live wrapper exists, but its instance is still checked. If the instance is not
            // fully fetched, getArtifactWithServerRequest sees the non-null cache entry and
            // returns that same wrapper after the request.
            existingInstance = searchInstanceInCache(id);
            if (existingInstance != null) {
                Boolean fullyFetched = (Boolean) existingInstance.property("fullyFetched").get();
                if (!fullyFetched) {
                    try {
                        return this.getArtifactWithServerRequest(id, this.origin.getServiceType());
                    } catch (NotFoundException e) {
                        Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                        return Optional.empty();
                    } catch (TimeOutException e) {
                        Workspace.logger.error("ARTIFACT-CLIENT:: The Designspace took to long to respond!");
                        return Optional.empty();
                    }
                }
                // Fully fetched and already wrapped: returned without any server call.
                return Optional.of((T) cached);
            } else {
                // A wrapper is cached, but IdCache has no Designspace id for it; the server
                // request still decides between the cached wrapper and an empty result.
                try {
                    return this.getArtifactWithServerRequest(id, this.origin.getServiceType());
                } catch (NotFoundException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                    return Optional.empty();
                } catch (TimeOutException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT: The Designspace took to long to respond!");
                    return Optional.empty();
                }
            }
        }
    }

    /**
     * Creates a server request, when this instance doesn't has all needed values to create the wrapper.
     *
     * @param id
     * @param service
     * @throws NotFoundException
     * @throws TimeOutException
     */
    private Optional<T> getArtifactWithServerRequest(final String id, final Service service) throws NotFoundException, TimeOutException {
        // For example, id "A1" and a service named "svc" give the request id "fetch_A1_svc".
        String requestId = "fetch_" + id + "_" + service.name;
        Optional<Instance> existingInstance = this.origin.createServerRequest(requestId, service, id);
        // The cache is read after the request returns, so a wrapper cached under id by then is
        // reused instead of being built twice.
        Object cached = this.cache.getOrDefault(id, new WeakReference<>(null)).get();
        // The fetched instance is wrapped only if no live wrapper is cached under id; otherwise
        // that wrapper is returned.
        if (existingInstance.isPresent() && cached == null) {
            T artifact = (T) createCorrectArtifact(existingInstance.get(), this.type);
            this.cache.put(artifact.getArtifactIdentifier().getId(), new WeakReference<>(artifact));
            return Optional.of(artifact);
        } else if (existingInstance.isPresent()) {
            return Optional.of((T) cached);
        }
        // Reached only when origin returned no instance, even if a wrapper is still cached.
        return Optional.empty();
    }

    /**
     * The cache key is the String value of the keyAttribute property, while new wrappers are
     * stored under their identifier id. A null instance, or a wrapper that fails to build, yields
     * empty.
     */
    public Optional<IArtifact> get(Instance instance, String keyAttribute, Class<? extends IArtifact> wrapperClass) {
        IArtifact artifact = null;
        if (instance != null) {
            String instanceId = (String) instance.property(keyAttribute).value;
            Object cached = this.cache.getOrDefault(instanceId, new WeakReference<>(null)).get();
            if (cached != null) {
                return Optional.of((IArtifact) cached);
            } else {
                artifact = createCorrectArtifact(instance, wrapperClass);
                if (artifact != null) {
                    this.cache.put(artifact.getArtifactIdentifier().getId(), new WeakReference<>(artifact));
                    return Optional.of(artifact);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public Workspace getWorkspace() {
        return this.workspace;
    }

    @Override
    public Optional<Instance> getInstance(String id) {
        // Looks only in the local workspace through IdCache and never contacts the server.
        return Optional.ofNullable(this.searchInstanceInCache(id));
    }

    @Override
    public Optional<Instance> createServerRequest(String requestId, Service service, String artifactIdentifier) throws NotFoundException, TimeOutException {
        return this.origin.createServerRequest(requestId, service, artifactIdentifier);
    }

    @Override
    public void putIntoCache(String key, IArtifact artifact) {
        // The entry holds only a weak reference, so it stays useful only while the caller keeps
        // the artifact reachable.
        this.cache.put(key, new WeakReference<>(artifact));
    }

    @Override
    public Optional<IArtifact> searchInCache(String key) {
        // A missing key and a cleared reference both give an empty result.
        WeakReference existingArtifact = this.cache.get(key);
        if (existingArtifact != null && existingArtifact.get() != null) {
            return Optional.of((IArtifact) existingArtifact.get());
        }
        return Optional.empty();
    }

    @Override
    public Service getServiceType() {
        return this.origin.getServiceType();
    }

    @Override
    public Optional<IArtifact> get(ArtifactIdentifier artifactIdentifier, String workflow) {
        return this.origin.get(artifactIdentifier, workflow);
    }

    @Override
    public void injectArtifactService(IArtifact artifact, String workflowId) {
        // The service is injected only when workflowId names this scope; otherwise the artifact is
        // left unchanged and a debug message is logged.
        if (this.scopeId.equals(workflowId)) {
            artifact.injectArtifactService(this);
        } else {
            Workspace.logger.debug("Couldn't inject this DataScope because scope id " + this.scopeId + " doesn't match workflow id " + workflowId);
        }
    }

    @Override
    public void deleteDataScope(String dataScopeId) {
        this.origin.deleteDataScope(dataScopeId);
    }

    /**
     * Search {@link Instance} in Designspace.
     *
     * @param id
     * @return {@link Instance}, null if not found
     */
    private Instance searchInstanceInCache(String id) {
        // A null id means IdCache has no mapping, and the workspace is not searched.
        Id designspaceId = this.idCache.getDesignspaceId(id);
        if (designspaceId != null) {
            return (Instance) this.workspace.findElement(designspaceId);
        } else {
            return null;
        }
    }

    /**
     * Return IArtifact from given Instance and wrapper type.
     *
     * @param instance
     * @param wrapperClass
     * @return IArtifact or null
     */
    private IArtifact createCorrectArtifact(Instance instance, Class<? extends IArtifact> wrapperClass) {
        try {
            // The one-argument (Instance) constructor is tried first. Only NoSuchMethodException
            // leads on to the two-argument form, which receives this scope as its service.
            Constructor<? extends IArtifact> constructor = wrapperClass.getConstructor(Instance.class);
            return constructor.newInstance(instance);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            try {
                // Fallback constructor: the wrapper gets this InstanceScope, not origin, as its
                // IInstanceService.
                Constructor<? extends IArtifact> constructor = wrapperClass.getConstructor(Instance.class, IInstanceService.class);
                return constructor.newInstance(instance, this);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
                return null;
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
                return null;
            } catch (InstantiationException e1) {
                e1.printStackTrace();
                return null;
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
                return null;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached after InstantiationException, InvocationTargetException or
        // IllegalAccessException in the first attempt; callers treat null as "could not wrap".
        return null;
    }

    @Override
    public void addChangeSubscriber(IDesignspaceChangeSubscriber subscriber) {
        // The subscriber list lives in the change manager; the transaction on this scope's
        // workspace is concluded after the change.
        this.designspaceChangeManager.addSubscriber(subscriber);
        this.workspace.concludeTransaction();
    }

    @Override
    public void removeChangeSubscriber(IDesignspaceChangeSubscriber subscriber) {
        this.designspaceChangeManager.removeSubscriber(subscriber);
        this.workspace.concludeTransaction();
    }

    /**
     * Returns the live map, not a copy; DesignspaceChangeManager casts each value to WeakReference
     * on every workspace update.
     */
    public Map<String, WeakReference<Object>> getCache() {
        return cache;
    }
}
