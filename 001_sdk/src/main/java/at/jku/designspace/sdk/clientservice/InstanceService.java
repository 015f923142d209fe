/*
 * Turns artifact identifiers into typed wrapper objects backed by DesignSpace instances held in
 * one workspace per service and user. The constructor connects to the public workspace once per
 * JVM, then finds or creates the workspace and its IdCache, and schedules a transaction conclusion
 * every CLIENT_REFRESH_RATE seconds. A lookup uses a locally known instance whose fullyFetched
 * flag is true; otherwise createServerRequest writes a fetch request instance, concludes the
 * transaction and polls a ResponseListener for the matching response. Workflow-specific scopes
 * live in perProcessCaches, and each scope is created with every change subscriber already
 * registered here. The isFetching flag pauses the periodic refresh while a fetch is in progress.
 */
package at.jku.designspace.sdk.clientservice;

import artifactapi.ArtifactIdentifier;
import artifactapi.IArtifact;

import at.jku.designspace.sdk.clientservice.exceptions.NotFoundException;
import at.jku.designspace.sdk.clientservice.exceptions.TimeOutException;
import at.jku.designspace.sdk.clientservice.interfaces.IInstanceService;
import at.jku.designspace.sdk.communication.CommunicationBaseElementTypes;
import at.jku.designspace.sdk.idcache.IdCache;
import at.jku.isse.designspace.sdk.core.DesignSpace;
import at.jku.isse.designspace.sdk.core.model.Id;
import at.jku.isse.designspace.sdk.core.model.Instance;
import at.jku.isse.designspace.sdk.core.model.InstanceType;
import at.jku.isse.designspace.sdk.core.model.User;
import at.jku.isse.designspace.sdk.core.model.Workspace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class InstanceService<T extends IArtifact> implements IInstanceService<T> {

     /**
      * Simple class name of the artifact interface given to the constructor; provides() compares
      * requested type names against it.
      */
     protected final String TYPE;
     protected final Class<T> type;
     protected final Workspace workspace;
     protected final Service service;
     protected final IdCache idCache;
     protected final User user;
     /**
      * Maps a workflow id to its own InstanceScope. get(ArtifactIdentifier, String) creates
      * entries lazily, and deleteDataScope removes them.
      */
     protected final ConcurrentMap<String, IInstanceService<T>> perProcessCaches;
     /**
      * Master list of change subscribers, replayed onto every scope created later and removed from
      * every scope when that scope is deleted.
      */
     protected final List<IDesignspaceChangeSubscriber> allScopeChangeSubscriptions;
     /**
      * One daemon thread runs the periodic refresh, so the refresh task alone does not keep the
      * JVM running.
      */
     private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, runnable -> {
          Thread thread = new Thread(runnable);
          thread.setDaemon(true);
          return thread;
     });
     private ScheduledFuture scheduledFuture;
     /**
      * Volatile because the scheduler thread reads it while a caller thread sets it around
      * createServerRequest; while it is true the periodic concludeTransaction is skipped.
      */
     protected volatile boolean isFetching = false;
     /**
      * Compared against whole elapsed seconds with "greater than", so polling stops once 21 full
      * seconds have passed.
      */
     protected final int MAX_RESPONSE_TIME_SECONDS = 20;
     protected final int CLIENT_REFRESH_RATE = 10;
     /**
      * Static, so it is shared by every InstanceService and subclass: the public workspace is
      * connected only by the first constructor that runs.
      */
     private static boolean isDesignspaceConnected = false;

     public InstanceService(User user, Service service, Class<T> type,
                            Class<? extends IArtifact> artType) {
          this.user = user;
          this.TYPE = artType.getSimpleName();
          this.type = type;
          this.service = service;
          perProcessCaches = new ConcurrentHashMap<>();
          allScopeChangeSubscriptions = new ArrayList<>();

          if (!isDesignspaceConnected) {
               DesignSpace.connectToWorkspace(DesignSpace.PUBLIC_WORKSPACE());
               isDesignspaceConnected = true;
          }

          // The workspace name joins the service name and the user name; for Service.JIRA and a
          // user named u1 it is at.jku.designspace.sdk.Jira.u1. Any existing workspace with that
          // name is reused.
          Optional<Workspace> existingWorkspace = DesignSpace.allWorkspaces(user)
            .stream()
            .filter(ws -> ws.name().equals("at.jku.designspace.sdk." + service.name + "." + user.name))
            .findAny();

          if (!existingWorkspace.isPresent()) {
               workspace = DesignSpace.createWorkspace(
                 "at.jku.designspace.sdk." + service.name + "." + user.name,
                 DesignSpace.PUBLIC_WORKSPACE(),
                 user,
                 null, true, true);
          } else {
               this.workspace = existingWorkspace.get();
               DesignSpace.connectToWorkspace(workspace);
          }

          // The IdCache needs the final workspace, so it is built only after one of the two
          // branches above has assigned it.
          idCache = new IdCache(workspace, service);
          // Concludes once right away, because the first scheduled run starts only after the
          // initial CLIENT_REFRESH_RATE delay of 10 seconds.
          concludeTransaction();
          //Update after specific amount of time
          scheduledFuture = scheduler.scheduleAtFixedRate(() -> {
               // createServerRequest concludes its own transactions while it waits, so the
               // background refresh stays out while isFetching is true.
               if (!isFetching) {
                    concludeTransaction();
               }
          }, CLIENT_REFRESH_RATE, CLIENT_REFRESH_RATE, TimeUnit.SECONDS);
     }

     @Override
     public boolean provides(String type) {
          // Exact, case-sensitive match against the simple class name, for example "IJiraArtifact"
          // but not "ijiraartifact".
          return type.equals(TYPE);
     }

     @Override
     public Optional<IArtifact> get(ArtifactIdentifier id, String workflowId) {
          // With a workflow id, the lookup goes through that workflow's scope, creating the scope
          // on first use. A null id falls back to this service's own get.
          if (workflowId != null) {
               // computeIfAbsent guarantees one scope per workflow id even under concurrent calls.
               // Subscribers are copied only at creation, and later ones arrive through
               // addChangeSubscriber.
               IInstanceService<T> scope = perProcessCaches.computeIfAbsent(workflowId, scopeId -> {
                         InstanceScope newScope = new InstanceScope<T>(user, scopeId, this, type);
                         //Add all previously registered change subscribers to new data scope
                         allScopeChangeSubscriptions.forEach(s -> newScope.addChangeSubscriber(s));
                         return newScope;
                    }
               );
               Optional<T> opt = scope.get(id.getId());
               return opt.map( artifact -> (IArtifact) artifact);
          } else {
               Optional<T> opt = get(id.getId());
               return opt.map( artifact -> (IArtifact) artifact);
          }
     }

     @Override
     public void injectArtifactService(IArtifact artifact, String workFlowId) {
          // The artifact always receives this service. A scope is injected in addition only if one
          // already exists for the workflow; none is created here.
          artifact.injectArtifactService(this);
          //if a data scope exists for the workflow, inject it as well
          IInstanceService<T> scope = perProcessCaches.get(workFlowId);
          if (scope != null) {
               scope.injectArtifactService(artifact, workFlowId);
          }
     }

     @Override
     public void deleteDataScope(String workflowId) {
          // Detaches every master-list subscriber from the scope before the mapping is dropped. An
          // unknown workflow id only results in a no-op remove.
          IInstanceService scope = perProcessCaches.get(workflowId);
          if (scope != null) {
               allScopeChangeSubscriptions.forEach(s -> scope.removeChangeSubscriber(s));
          }
          perProcessCaches.remove(workflowId);
     }

     @Override
     public Optional<T> get(String id) {
          // Three paths lead to a result. A known instance that is fully fetched is wrapped
          // locally. A known instance that is not fully fetched, or an id unknown to the IdCache,
          // triggers a server fetch. Timeouts and not-found answers are logged and returned as
          // empty.
          var optionalInstance = getInstance(id);
          if (optionalInstance.isPresent()) {
               // Requires the fullyFetched property of every cached instance to hold a non-null
               // Boolean, because the value is unboxed here.
               boolean fullyFetched = (Boolean) optionalInstance.get().property("fullyFetched").get();
               if (fullyFetched) {
                    IArtifact artifact = createCorrectArtifact(optionalInstance.get(), type);
                    if (artifact != null) {
                         return Optional.of((T) artifact);
                    } else {
                         return Optional.empty();
                    }
               } else {
                    try {
                         return getArtifactWithServerRequest(id, service);
                    } catch (TimeOutException e) {
                         Workspace.logger.error("ARTIFACT-CLIENT: The Designspace took to long to respond!");
                         return Optional.empty();
                    } catch (NotFoundException e) {
                         Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                         return Optional.empty();
                    }
               }
          } else {
               try {
                    return getArtifactWithServerRequest(id, service);
               } catch (TimeOutException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT: The Designspace took to long to respond!");
                    return Optional.empty();
               } catch (NotFoundException e) {
                    Workspace.logger.error("ARTIFACT-CLIENT: " + e.getMessage());
                    return Optional.empty();
               }
          }
     }

     private Optional<T> getArtifactWithServerRequest(String id, Service service) throws NotFoundException, TimeOutException {
          // The correlation id combines the artifact id with the service name, for example
          // "fetch_PRJ-12_Jira" for id PRJ-12 on Service.JIRA. ResponseListener matches success
          // responses on this value.
          String fetchId = "fetch_" + id + "_" + service.name;
          var optionalInstance = createServerRequest(fetchId, service, id);
          if (optionalInstance.isPresent()) {
               // The fetched instance is wrapped with this service's generic type. A wrapper that
               // cannot be built gives an empty result, not an exception.
               IArtifact artifact = createCorrectArtifact(optionalInstance.get(), type);
               if (artifact != null) {

                    return Optional.of((T) artifact);
               }
          }
          return Optional.empty();
     }

     /**
      * Wraps an instance the caller already holds, using whatever wrapper class is given. A null
      * instance, or a wrapper class with neither supported constructor, gives an empty result.
      */
     public Optional<IArtifact> get(Instance instance, String keyAttribute, Class<? extends IArtifact> wrapperClass) {
          IArtifact artifact;
          if (instance != null) {
               artifact = createCorrectArtifact(instance, wrapperClass);
               if (artifact != null) {
                    return Optional.of(artifact);
               }
          }
          return Optional.empty();
     }

     @Override
     public Workspace getWorkspace() {
          return workspace;
     }

     @Override
     public Optional<Instance> getInstance(String id) {
          // The IdCache translates the external artifact id into a DesignSpace Id. A null result
          // means the artifact is not known locally.
          Id designspaceId = idCache.getDesignspaceId(id);
          if (designspaceId != null) {
               return Optional.of((Instance) workspace.findElement(designspaceId));
          } else {
               return Optional.empty();
          }
     }

     @Override
     public void putIntoCache(String url, IArtifact artifact) {

     }

     @Override
     public Optional<IArtifact> searchInCache(String url) {
          return Optional.empty();
     }

     @Override
     public Service getServiceType() {
          return this.service;
     }

     //Identifier for a processContextHandler or whatever gets added here to then define an individual DataScope
     @Override
     public Optional<T> get(String id, String workflowId) {
          IInstanceService<T> scope = perProcessCaches.get(workflowId);
          if (scope == null) {
               scope = this;
          }
          return scope.get(id);
     }



     @Override
     public Optional<Instance> createServerRequest(String correlationIdentifier, Service service, String artifactId) throws NotFoundException, TimeOutException {
          // Set before anything else so the scheduler does not conclude transactions in the middle
          // of the request.
          isFetching = true;
          //subscribe to the workspace , to get all the responses
          ResponseListener responseListener = new ResponseListener(correlationIdentifier, service, artifactId);
          workspace.addListener(responseListener);

          // The correlation id is also used as the instance name, and it is stored again in the
          // fetchId property that responses echo back.
          Instance fetchRequest = workspace.createInstance(correlationIdentifier, CommunicationBaseElementTypes.FETCH_REQUEST.getType());
          fetchRequest.property("service").set(service.name);
          fetchRequest.property("fetchId").set(correlationIdentifier);
          fetchRequest.property("artifactIdentifier").set(artifactId);

          // Concluding the transaction is what publishes the fetch request instance to the server
          // side.
          concludeTransaction();

          long startTime = System.currentTimeMillis();
          long responseTime = 0;
          var optionalResponse = Optional.<Instance>empty();
          // Polls the listener continuously without sleeping. Elapsed time is truncated to whole
          // seconds: at 20.9 s responseTime is 20 and polling continues, at 21.0 s it is 21 and
          // the loop ends.
          while (!(responseTime > MAX_RESPONSE_TIME_SECONDS)) {
               responseTime = (System.currentTimeMillis() - startTime) / 1000;
               optionalResponse = responseListener.getResponse();
               if (optionalResponse.isPresent()) {
                    break;
               }
          }

          //Wait for server response
          if (!optionalResponse.isPresent()) {
               fetchRequest.delete();
               concludeTransaction();
               workspace.removeListener(responseListener);
               isFetching = false;
               throw new TimeOutException("The server took to long to respond");
          }

          var response = optionalResponse.get();
          InstanceType responseType = response.instanceType();
          // Response kinds are told apart by comparing the value of the instance type's id with
          // the ids of the known communication types.
          if (responseType.id().value() == CommunicationBaseElementTypes.SUCCESS_RESPONSE.getType().id().value()) {
               // The artifact instance is taken out of the response before the response is
               // deleted. The listener is removed and isFetching is cleared on every exit path.
               var instance = (Instance) response.property("artifact").get();
               response.delete();
               Workspace.logger.debug("RECEIVED : ARTIFACT_RESPONSE(" + instance.property("id") + ") : ");
               concludeTransaction();
               workspace.removeListener(responseListener);
               isFetching = false;
               return Optional.of(instance);
          } else if (responseType.id().value() == CommunicationBaseElementTypes.NOT_FOUND_RESPONSE.getType().id().value()) {
               var message = (String) response.property("message").get();
               var id = (String) response.property("artifactIdentifier").get();
               Workspace.logger.debug("RECEIVED : NOT_FOUND_RESPONSE(" + id + ") : " + message);
               response.delete();
               concludeTransaction();
               workspace.removeListener(responseListener);
               isFetching = false;
               throw new NotFoundException("Trying to fetch " + id + " caused this error: " + message);
          }
          // Reached only for a response whose type matches neither known kind; cleanup runs as on
          // the other paths and the result is empty.
          concludeTransaction();
          workspace.removeListener(responseListener);
          //should never get here as responseType = FETCH_REQUEST can never happen and is excluded.
          isFetching = false;
          return Optional.empty();
     }

     @Override
     public void addChangeSubscriber(IDesignspaceChangeSubscriber subscriber) {

          // New subscribers go to the master list for future scopes and to every scope that
          // already exists.
          allScopeChangeSubscriptions.add(subscriber);
          for (IInstanceService<T> service : perProcessCaches.values()) {
               service.addChangeSubscriber(subscriber);
          }
     }

     @Override
     public void removeChangeSubscriber(IDesignspaceChangeSubscriber subscriber) {
          allScopeChangeSubscriptions.remove(subscriber);
          for (IInstanceService<T> service : perProcessCaches.values()) {
               service.removeChangeSubscriber(subscriber);
          }
     }

     public void startAutoUpdate() {
          // Reschedules only if stopAutoUpdate cancelled the task before, so repeated calls never
          // start a second periodic task.
          if (scheduledFuture.isCancelled()) {
               scheduledFuture = scheduler.scheduleAtFixedRate(() -> {
                    if (!isFetching) {
                         concludeTransaction();
                    }
               }, CLIENT_REFRESH_RATE, CLIENT_REFRESH_RATE, TimeUnit.SECONDS);
          }
     }

     public void stopAutoUpdate() {
          if (!scheduledFuture.isCancelled()) {
               // cancel(true) also interrupts a refresh that is running at that moment.
               scheduledFuture.cancel(true);
          }
     }

     protected void concludeTransaction() {
          workspace.concludeTransaction();
     }

     /**
      * Tries a constructor that takes (Instance) first, and falls back to (Instance,
      * IInstanceService) only when that one does not exist. Any other reflection failure prints a
      * stack trace and returns null, which callers turn into an empty Optional.
      */
     private IArtifact createCorrectArtifact(Instance instance, Class<? extends IArtifact> wrapperClass) {
          try {
               Constructor<? extends IArtifact> constructor = wrapperClass.getConstructor(Instance.class);
               return constructor.newInstance(instance);
          } catch (InstantiationException e) {
               e.printStackTrace();
          } catch (InvocationTargetException e) {
               e.printStackTrace();
          } catch (NoSuchMethodException e) {
               try {
                    Constructor<? extends IArtifact> constructor = wrapperClass.getConstructor(Instance.class, IInstanceService.class);
                    return constructor.newInstance(instance, this);
               } catch (NoSuchMethodException ex) {
                    ex.printStackTrace();
               } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
               } catch (InstantiationException ex) {
                    ex.printStackTrace();
               } catch (InvocationTargetException ex) {
                    ex.printStackTrace();
               }
               return null;
          } catch (IllegalAccessException e) {
               e.printStackTrace();
          }
          return null;
     }

}
