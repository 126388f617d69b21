set -e
cd target
rm -rf x
mkdir -p pub/values r x
for a in $(grep -o '/[^=]*\.aar$' p); do d=x/$(basename $a .aar); unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes; done
sed -i 's/<id /<item type="id" /' x/*/res/values*/*.xml
awk 'BEGIN{RS="[;{]";print"<resources>"}
/class/{t=$NF}
/ int /&&t!="styleable"{split($NF,a,"=");n=a[1];if(t~/drawable|mipmap|raw/&&system("ls ../src/main/res/"t"*/"n".* >/dev/null 2>&1"))next;if(t=="style")gsub("_",".",n);if(t=="id")print"<item type=\"id\" name=\""n"\"/>";print"<public type=\""t"\" name=\""n"\" id=\""a[2]"\"/>"}
END{print"</resources>"}' ../src/main/java/com/syrivia/tube/R.java >pub/values/public.xml
P=$(for d in x/*; do [ ! -s $d/R.txt ] || grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-; done | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S pub $(printf ' -S %s' x/*/res) -A ../src/main/assets -F res.apk -J r --custom-package androidx.appcompat --extra-packages $P
javac -d classes $(find r -name R.java)
