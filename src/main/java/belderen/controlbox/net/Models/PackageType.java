package belderen.controlbox.net.Models;

/**
 * One package type as the service lists it: its id, name and weight. Only the name is read back.
 */
public class PackageType
{
    private int Id;
    private String Name;
    private String Weigth;

    public void set_id(int id)
    {
        Id = id;
    }

    public void set_name(String name)
    {
        Name = name;
    }

    public void set_weigth(String weigth)
    {
        Weigth = weigth;
    }

    public String get_name()
    {
        return Name;
    }
}
