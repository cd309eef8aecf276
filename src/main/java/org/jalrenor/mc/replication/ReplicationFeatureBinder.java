/*
 * Registers the replication feature's services with Jersey's injection. The JDBC facade serves as
 * the ReplicationRepository, and the client provider handed in at construction is bound as that
 * instance. The service and the trigger handler are bound under their own classes, and the facade,
 * service and handler are each singletons.
 */
package org.jalrenor.mc.replication;

import jakarta.inject.Singleton;

import lombok.RequiredArgsConstructor;

import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.jalrenor.mc.clients.JpdClientProvider;
import org.jalrenor.mc.jdbc.repositories.ReplicationRepositoryFacade;
import org.jalrenor.mc.replication.ui.v1.ReplicationRepository;
import org.jalrenor.mc.replication.ui.v1.TriggerReplicationHandler;

@RequiredArgsConstructor
public class ReplicationFeatureBinder extends AbstractBinder {

    private final JpdClientProvider jpdClientProvider;

    @Override
    protected void configure() {
        bind(ReplicationRepositoryFacade.class)
                .to(ReplicationRepository.class).in(Singleton.class);
        bind(this.jpdClientProvider).to(JpdClientProvider.class);
        bindAsContract(JpdReplicationService.class).in(Singleton.class);
        bindAsContract(TriggerReplicationHandler.class).in(Singleton.class);
    }
}
