// Stand-in for the host program: the one short example of what the host does with a validator.
// Call: dec.Host validatorClass xmlFile errFile option
package dec;

import java.lang.reflect.Field;

public class Host
{
  public static void main(String[] args) throws Exception
  {
    if (args.length != 4)
    {
      System.out.println("apel: dec.Host clasaValidator xmlFile errFile optiune");
      return;
    }
    Class<?> c = Class.forName(args[0]);
    Validation v = (Validation) c.getDeclaredConstructor().newInstance();
    for (String s : (String[]) c.getMethod("getVersions").invoke(null))
    {
      System.out.println("versiune: " + s);
    }
    System.out.println("ultima versiune: " + v.getLastVersion());
    for (Options o : v.getOptions())
    {
      System.out.println("optiunea " + o._id + ": " + o._nume + System.lineSeparator() + o._descriere);
    }
    v.useOptions(Long.parseLong(args[3]));
    int result = v.parseDocument(args[1], args[2]);
    System.out.println("rezultat: " + result);
    if (result == -3)
    {
      System.out.println("eroare fatala: " + v.getFatalErrors());
    }
    Info info = v.getInfo();
    for (Field f : Info.class.getFields())
    {
      System.out.println(f.getName() + " = " + f.get(info));
    }
    for (String k : new String[] {"_cnt", "_codOblig", "_numeOblig", "_idOblig", "_codBugetar", "_datorat", "_deductibil", "_plata"})
    {
      System.out.println(k + " = " + info.getValue(k));
    }
  }
}
