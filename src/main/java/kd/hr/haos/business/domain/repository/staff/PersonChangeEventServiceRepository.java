package kd.hr.haos.business.domain.repository.staff;

/**
 * The change-event repository as the domain services name it: the same entity (haos_personchangeevent) and
 * queries as PersonChangeEventRepository.
 */
public class PersonChangeEventServiceRepository extends PersonChangeEventRepository {

    /**
     * Its own holder, so this getInstance returns a separate object from
     * PersonChangeEventRepository.getInstance(). A static method hides the parent's, it does not
     * override it.
     */
    private static class Instance {
        private static final PersonChangeEventServiceRepository INSTANCE = new PersonChangeEventServiceRepository();
    }

    public static PersonChangeEventServiceRepository getInstance() {
        return Instance.INSTANCE;
    }
}
