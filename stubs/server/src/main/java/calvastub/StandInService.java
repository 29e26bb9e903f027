/*
 * Stand-in server: what the real server does beyond the InMemory repository. It gives thumbnails
 * for the rendition filter cmis:thumbnail, lets an added ACE take effect (the creator keeps full
 * access, everyone else loses it), gives new objects the ACL of a folder that not everyone may
 * access, lists a user's favourites as the children of /favouriteQuery, and shows the content of
 * a linking folder's target inside the linking folder.
 */
package calvastub;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlEntryImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AccessControlPrincipalDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;

public class StandInService extends AbstractCmisServiceWrapper {

    static final String LINKING_FOLDER = "ds:linkingFolder";
    static final String LINK_TARGET = "ds:linkTarget";
    private static final String ANYONE = "anyone";

    private final String user;

    public StandInService(CmisService service, String user) {
        super(service);
        this.user = user;
    }

    private static String renditions(String renditionFilter) {
        // Unlike the CMIS rendition filter, where cmis:thumbnail asks for thumbnails only, this
        // stub passes "*" to the repository, which asks for every rendition; any other filter
        // passes through unchanged.
        return "cmis:thumbnail".equals(renditionFilter) ? "*" : renditionFilter;
    }

    @Override
    public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
            Boolean includeAcl, ExtensionsData extension) {
        return super.getObject(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
                renditions(renditionFilter), includePolicyIds, includeAcl, extension);
    }

    @Override
    public ObjectData getObjectByPath(String repositoryId, String path, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
            Boolean includeAcl, ExtensionsData extension) {
        try {
            return super.getObjectByPath(repositoryId, path, filter, includeAllowableActions, includeRelationships,
                    renditions(renditionFilter), includePolicyIds, includeAcl, extension);
        } catch (CmisObjectNotFoundException e) {
            // Unlike CMIS getObjectByPath, which has no such lookup, a path that is not found is
            // retried through its longest existing ancestor when that ancestor is a linking
            // folder, with the ancestor's part of the path replaced by its ds:linkTarget path.
            String linked = throughLinkingFolder(repositoryId, path);
            if (linked == null) {
                throw e;
            }
            return getObjectByPath(repositoryId, linked, filter, includeAllowableActions, includeRelationships,
                    renditionFilter, includePolicyIds, includeAcl, extension);
        }
    }

    /** The path with its linking folder replaced by the folder it links to; null if none. */
    private String throughLinkingFolder(String repositoryId, String path) {
        for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
            try {
                ObjectData prefix = super.getObjectByPath(repositoryId, path.substring(0, slash), null, false,
                        IncludeRelationships.NONE, "cmis:none", false, false, null);
                String target = linkTarget(prefix);
                return target == null ? null : target + path.substring(slash);
            } catch (CmisObjectNotFoundException e) {
                // the prefix does not exist either: try a shorter one
            }
        }
        return null;
    }

    private static String linkTarget(ObjectData object) {
        PropertyData<?> type = object.getProperties().getProperties().get("cmis:objectTypeId");
        PropertyData<?> target = object.getProperties().getProperties().get(LINK_TARGET);
        boolean linking = type != null && LINKING_FOLDER.equals(type.getFirstValue());
        return linking && target != null ? (String) target.getFirstValue() : null;
    }

    @Override
    public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        // Children of the /favouriteQuery folder come from the caller's favourites, not from the
        // repository, so orderBy, maxItems, skipCount, includeRelationships and includePathSegment
        // are ignored there, and hasMoreItems is always false.
        if (folderId.equals(StandIn.favouriteQueryId)) {
            return favourites(repositoryId, filter, includeAllowableActions, renditionFilter);
        }
        ObjectData folder = super.getObject(repositoryId, folderId, null, false, IncludeRelationships.NONE,
                "cmis:none", false, false, null);
        String target = linkTarget(folder);
        if (target != null) {
            folderId = super.getObjectByPath(repositoryId, target, null, false, IncludeRelationships.NONE,
                    "cmis:none", false, false, null).getId();
        }
        return super.getChildren(repositoryId, folderId, filter, orderBy, includeAllowableActions,
                includeRelationships, renditions(renditionFilter), includePathSegment, maxItems, skipCount, extension);
    }

    private ObjectInFolderList favourites(String repositoryId, String filter, Boolean includeAllowableActions,
            String renditionFilter) {
        List<ObjectInFolderData> objects = new ArrayList<>();
        for (String id : new ArrayList<>(StandIn.favouritesOf(user))) {
            try {
                ObjectInFolderDataImpl entry = new ObjectInFolderDataImpl();
                entry.setObject(getObject(repositoryId, id, filter, includeAllowableActions,
                        IncludeRelationships.NONE, renditionFilter, false, false, null));
                objects.add(entry);
            } catch (CmisObjectNotFoundException | CmisPermissionDeniedException e) {
                StandIn.favouritesOf(user).remove(id);
            }
        }
        ObjectInFolderListImpl list = new ObjectInFolderListImpl();
        list.setObjects(objects);
        list.setNumItems(BigInteger.valueOf(objects.size()));
        list.setHasMoreItems(false);
        return list;
    }

    @Override
    public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        return super.query(repositoryId, statement, searchAllVersions, includeAllowableActions, includeRelationships,
                renditions(renditionFilter), maxItems, skipCount, extension);
    }

    @Override
    public Acl applyAcl(String repositoryId, String objectId, Acl addAces, Acl removeAces,
            AclPropagation aclPropagation, ExtensionsData extension) {
        // Unlike CMIS applyAcl, which only adds and removes the given ACEs, this stub does more
        // when ACEs are added to an object that carries an ACE for the principal anyone: it also
        // removes that ACE and grants the caller cmis:all unless the caller is StandIn.SYSTEM.
        if (addAces != null && !addAces.getAces().isEmpty()) {
            Acl current = super.getAcl(repositoryId, objectId, true, null);
            for (Ace ace : current.getAces()) {
                if (ANYONE.equals(ace.getPrincipalId())) {
                    List<Ace> add = new ArrayList<>(addAces.getAces());
                    if (!StandIn.SYSTEM.equals(user)) {
                        add.add(ace(user, "cmis:all"));
                    }
                    List<Ace> remove = new ArrayList<>();
                    if (removeAces != null) {
                        remove.addAll(removeAces.getAces());
                    }
                    remove.add(ace);
                    addAces = new AccessControlListImpl(add);
                    removeAces = new AccessControlListImpl(remove);
                    break;
                }
            }
        }
        return super.applyAcl(repositoryId, objectId, addAces, removeAces, aclPropagation, extension);
    }

    @Override
    public String createFolder(String repositoryId, Properties properties, String folderId, List<String> policies,
            Acl addAces, Acl removeAces, ExtensionsData extension) {
        // Unlike plain CMIS creation, the new object then has its anyone ACEs replaced by its
        // parent folder's ACEs whenever the parent has no anyone ACE; inheritAcl does this for
        // documents too.
        String id = super.createFolder(repositoryId, properties, folderId, policies, addAces, removeAces, extension);
        inheritAcl(repositoryId, folderId, id);
        return id;
    }

    @Override
    public String createDocument(String repositoryId, Properties properties, String folderId,
            ContentStream contentStream, VersioningState versioningState, List<String> policies, Acl addAces,
            Acl removeAces, ExtensionsData extension) {
        String id = super.createDocument(repositoryId, properties, folderId, contentStream, versioningState, policies,
                addAces, removeAces, extension);
        inheritAcl(repositoryId, folderId, id);
        return id;
    }

    /**
     * A new object in a folder that not everyone may access gets the folder's ACEs instead of the
     * repository's "everyone may do all", as the real server's inheritance does.
     */
    void inheritAcl(String repositoryId, String folderId, String objectId) {
        if (folderId == null) {
            return;
        }
        List<Ace> parent = super.getAcl(repositoryId, folderId, true, null).getAces();
        List<Ace> everyone = new ArrayList<>();
        for (Ace ace : super.getAcl(repositoryId, objectId, true, null).getAces()) {
            if (ANYONE.equals(ace.getPrincipalId())) {
                everyone.add(ace);
            }
        }
        for (Ace ace : parent) {
            if (ANYONE.equals(ace.getPrincipalId())) {
                return;
            }
        }
        super.applyAcl(repositoryId, objectId, new AccessControlListImpl(new ArrayList<>(parent)),
                new AccessControlListImpl(everyone), AclPropagation.OBJECTONLY, null);
    }

    static Ace ace(String principal, String permission) {
        return new AccessControlEntryImpl(new AccessControlPrincipalDataImpl(principal),
                Collections.singletonList(permission));
    }
}
