/*
 * Stand-in server: the InMemory repository's service factory, with each service wrapped in
 * StandInService.
 */
package calvastub;

import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;

public class StandInServiceFactory extends InMemoryServiceFactoryImpl {

    @Override
    public CmisService getService(CallContext context) {
        return new StandInService(super.getService(context), context.getUsername());
    }
}
